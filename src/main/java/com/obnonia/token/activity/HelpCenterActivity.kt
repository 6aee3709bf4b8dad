/*
 * Static help screen: it only sets the title and makes the back area finish the activity; its
 * content comes from activity_help_center.
 */
package com.obnonia.token.activity

import android.widget.RelativeLayout
import android.widget.TextView
import com.obnonia.token.R

class HelpCenterActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_help_center
    }
    override fun initData() {
        findViewById<RelativeLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = "帮助中心"
    }
}
