/*
 * Confirmation dialog with a transparent window background; its confirm button runs callback and
 * then closes the dialog.
 */
package com.obnonia.token.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.obnonia.token.R
import com.obnonia.token.utils.DensityUtil

class DeleteDialog(private var mContext: Context, private var callback: () -> Unit) :
    Dialog(mContext, R.style.dialog) {
    init {
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.delete_token_dialog)
        // Scales a width of 280 on a 375-wide design to the device. A deviceWidth of 1080 gives
        // 280 × 1080 / 375 = 806.4, which truncates to 806.
        findViewById<LinearLayout>(R.id.rootview).layoutParams.width =
            (280f * DensityUtil.deviceWidth(context) / 375).toInt()

        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            callback.invoke()
            dismiss()
        }

    }
}
