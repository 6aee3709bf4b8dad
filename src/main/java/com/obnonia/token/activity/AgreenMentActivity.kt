/*
 * Shows the agreement layout with a title, and its back arrow closes the screen.
 */
package com.obnonia.token.activity

import com.obnonia.token.R
import kotlinx.android.synthetic.main.activity_agreen_ment.*

class AgreenMentActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_agreen_ment
    }

    override fun initData() {
        iv_back.setOnClickListener { finish() }
        tv_title.text = "协议内容"
    }
}
