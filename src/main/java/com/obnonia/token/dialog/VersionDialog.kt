/*
 * Version prompt. Its confirm button runs listener and then closes; its cancel button only closes.
 * With a null listener, confirm just closes.
 */
package com.obnonia.token.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obnonia.token.R
import com.obnonia.token.utils.DensityUtil

class VersionDialog(mContext: Context,private var listener: (() -> Unit)?) :
    Dialog(mContext, R.style.dialog) {

    init {
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.dialog_version)
        // 330 of 375 design units, so a deviceWidth of 1080 gives 950.
        findViewById<LinearLayout>(R.id.linear_version).layoutParams.width = (330f * DensityUtil.deviceWidth(context) / 375).toInt()
        findViewById<Button>(R.id.bt_version_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.bt_version_ok).setOnClickListener {
            listener?.invoke()
            dismiss()
        }
    }

    /**
     * The views exist only after onCreate sets the content, which happens on the first show(), so
     * call this after showing.
     */
    fun setTipText(text:String){
        findViewById<TextView>(R.id.tv_content).text = text
    }
}
