/*
 * Dialog for renaming an account. It opens with name filled in and shows a live "length/14"
 * counter. Only a changed, non-empty name is handed to callback. The caller gets nothing when the
 * user confirms the same name or leaves without confirming.
 */
package com.obnonia.token.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.obnonia.token.R
import com.obnonia.token.utils.DensityUtil

class EditTokenDialog(
    private var mContext: Context,
    private val name: String,
    private var callback: (String) -> Unit
) : Dialog(mContext, R.style.dialog) {
    init {
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.edit_token_dialog)
        findViewById<LinearLayout>(R.id.rootview).layoutParams.width =
            (280f * DensityUtil.deviceWidth(context) / 375).toInt()
        // The input row gets 225 of the 375 design units, so a deviceWidth of 1080 gives 648.
        findViewById<LinearLayout>(R.id.rl_edit).layoutParams.width =
            (225f * DensityUtil.deviceWidth(context) / 375).toInt()
        //赋值
        findViewById<EditText>(R.id.et_account).setText(name)
        // Puts the cursor after the prefilled text, so typing appends to it.
        findViewById<EditText>(R.id.et_account).setSelection(name.length)
        findViewById<TextView>(R.id.tv_num).text = if (name.isNotEmpty()) "${name.length}/14" else ""
        findViewById<EditText>(R.id.et_account).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The counter is redrawn after every edit. An emptied field shows nothing rather than
            // "0/14". This code only displays the length; it does not check it against 14.
            override fun afterTextChanged(s: Editable?) {
                val account = s.toString()
                findViewById<TextView>(R.id.tv_num).text =
                    if (account.isNotEmpty()) "${account.length}/14" else ""
            }


        })
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val account = findViewById<EditText>(R.id.et_account).text.toString()
            if (account.isNullOrEmpty()) {
                Toast.makeText(mContext, "请输入账号名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // There are three outcomes. Empty text shows a toast and keeps the dialog open. Text
            // equal to name, such as "Work" left as "Work", just closes. Anything else, including
            // text of only spaces, goes to callback before closing.
            if (name == account) {
                dismiss()
            } else {
                callback.invoke(account)
                dismiss()
            }
        }

    }
}
