/*
 * Lets the user type a new password twice and stores it under SpKey.PWD_STR through QLSpUtils.
 * Both fields carry text watchers that re-run updateSureBg after every edit, so the confirm button
 * is clickable and blue only while both fields hold exactly six characters. Pressing confirm
 * compares the two entries, shows a toast if they differ, and otherwise saves the first one and
 * closes the screen.
 */
package com.obnonia.token.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.obnonia.token.R
import com.obnonia.token.constant.SpKey
import com.obnonia.token.utils.QLSpUtils

class ChangePwdActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_change_pwd
    }

    override fun initData() {
        findViewById<RelativeLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = "修改密码"

        // Turns on focusable-in-touch-mode for the second field when it is first touched;
        // returning false leaves the touch unconsumed, so the EditText still handles it normally.
        findViewById<EditText>(R.id.et_pwd_two).setOnTouchListener { _, _ ->
            findViewById<EditText>(R.id.et_pwd_two).isFocusableInTouchMode = true
            false
        }

        findViewById<EditText>(R.id.et_pwd_one).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSureBg()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<EditText>(R.id.et_pwd_two).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSureBg()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            if (findViewById<EditText>(R.id.et_pwd_one).text.toString() != findViewById<EditText>(R.id.et_pwd_two).text.toString()) {
                Toast.makeText(mContext, "两次输入密码不相同", Toast.LENGTH_SHORT).show()
            } else {
                QLSpUtils.instance.putString(SpKey.PWD_STR, findViewById<EditText>(R.id.et_pwd_one).text.toString())
                finish()
            }
        }
        // This must come after setOnClickListener, because attaching a click listener makes an
        // Android view clickable, which would enable the button before any text is entered.
        findViewById<TextView>(R.id.tv_sure).isClickable = false
    }

    /**
     * Recomputes whether confirm may be pressed from the current contents of both fields and
     * updates the button's clickability and background to match.
     */
    private fun updateSureBg() {
        val pwd_one = findViewById<EditText>(R.id.et_pwd_one).text.toString()
        val pwd_two = findViewById<EditText>(R.id.et_pwd_two).text.toString()
        // Only a length of exactly 6 in both fields passes; for example "12345" with "123456"
        // gives false, and "123456" with "654321" gives true.
        var isClick = !(pwd_one.isEmpty() || pwd_one.length != 6 || pwd_two.isEmpty() || pwd_two.length != 6)
        findViewById<TextView>(R.id.tv_sure).isClickable = isClick
        findViewById<TextView>(R.id.tv_sure).setBackgroundResource(if (isClick) {
            R.drawable.bg_blue_selector_radius6
        } else {
            R.drawable.bg_gray_normal_radius6
        })
    }

}
