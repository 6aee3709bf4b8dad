/*
 * Runs a six-digit PIN screen whose behaviour is set by the "setting_pwd" intent extra: mode 1
 * saves a new PIN, modes 2 and 4 check the entry against the PIN stored under SpKey.PWD_STR, and
 * mode 3 overwrites the stored PIN. initData reads the mode first, then shapes the views and wires
 * the listeners, keeping the confirm button unclickable until codeEditView holds exactly six
 * characters. Each successful path ends in goNextPage, which opens MainActivity and closes this
 * screen. Reset mode is launched from here with request code 3, and onActivityResult closes this
 * screen when that child reports result 3.
 */
package com.obnonia.token.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.obnonia.token.R
import com.obnonia.token.constant.SpKey
import com.obnonia.token.ui.CodeEditView
import com.obnonia.token.utils.QLSpUtils

import kotlinx.android.synthetic.main.activity_pwd.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class PwdActivity : BaseActivity() {
    //用于1：初次登陆设置密码；2登陆时；3重置密码；4指纹登陆回退
    private var settingType: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_pwd
    }

    override fun initData() {
        // A missing extra gives 0, which matches no branch of the click handler below, so the
        // confirm button then does nothing.
        settingType = this.intent.getIntExtra("setting_pwd", 0)
        // The button back to fingerprint login is shown only in mode 4, the fallback from
        // fingerprint login.
        back_finger.visibility = if (settingType == 4) View.VISIBLE else View.GONE
        if (settingType == 2 || settingType == 4) {
            reset_pwd.visibility = View.GONE
            if (settingType == 2) {
                // The cast needs reset_pwd to sit in a RelativeLayout; the centering rule is added
                // only in mode 2.
                val layoutParams = reset_pwd.layoutParams as RelativeLayout.LayoutParams
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            tv_hint.text = "输入登录密码"
        } else {
            reset_pwd.visibility = View.GONE
        }
        reset_pwd.setOnClickListener {
            // Request code and extra are both 3, so the child opens in reset mode and its result
            // can be matched in onActivityResult.
            startActivityForResult<PwdActivity>(3, "setting_pwd" to 3)
        }
        //返回指纹登陆页面
        back_finger.setOnClickListener {
            startActivity<FingerCheckActivity>()
            finish()
        }
        codeEditView.setOnInputEndCallBack(object : CodeEditView.InputEndListener {
            override fun afterTextChanged(str: String?) {
                // For example, "12345" gives false and "123456" gives true; null always gives
                // false.
                val isComplete: Boolean = if (str != null) str.length > 0 && str.length == 6 else false
                tv_login.isClickable = isComplete
                tv_login.setBackgroundResource(if (isComplete) R.drawable.bg_blue_selector_radius6 else R.drawable.bg_gray_normal_radius6)
            }

            override fun input(str: String?) {
            }
        })
        tv_login.setOnClickListener {
            when (settingType) {
                1 -> {
                    // The typed PIN is saved as entered; no earlier PIN is compared.
                    QLSpUtils.instance.putString(SpKey.PWD_STR, codeEditView.text)
                    goNextPage()
                }
                2 -> if (QLSpUtils.instance
                                .getString(SpKey.PWD_STR) == codeEditView.text) {
                    goNextPage()
                } else {
                    Toast.makeText(mContext, "密码错误", Toast.LENGTH_SHORT).show()
                }

                3 -> {
                    QLSpUtils.instance.putString(SpKey.PWD_STR, codeEditView.text)
                    // Result 3 tells a parent PwdActivity that started this with request code 3 to
                    // finish too, so both PIN screens close once the new PIN is saved.
                    setResult(3)
                    goNextPage()
                }
                4 -> if (QLSpUtils.instance
                                .getString(SpKey.PWD_STR) == codeEditView.text) {
                    goNextPage()
                } else {
                    Toast.makeText(mContext, "密码错误", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Has to come after setOnClickListener, because attaching a click listener makes the view
        // clickable again; afterTextChanged enables it later.
        tv_login.isClickable = false
    }

    private fun goNextPage() {
        startActivity<MainActivity>()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must match, so other results leave this screen open.
        if (requestCode == 3 && resultCode == 3) {
            finish()
        }
    }
}
