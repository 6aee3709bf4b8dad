/*
 * Fingerprint prompt that touches outside cannot close. Tapping the fingerprint image asks
 * FingerManager for a check. On success, it records through QLSpUtils that the fingerprint feature
 * is on, runs the callback and closes. The cancel text only closes the dialog.
 */
package com.obnonia.token.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.obnonia.token.R
import com.obnonia.token.constant.SpKey
import com.obnonia.token.interfaces.FingerCheckCallback
import com.obnonia.token.utils.DensityUtil
import com.obnonia.token.utils.FingerManager
import com.obnonia.token.utils.QLSpUtils

class FingerCheckDialog(context: Context, private var authCallback: (() -> Unit)?) :
    Dialog(context, R.style.dialog) {
    init {
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_finger_check)
        findViewById<RelativeLayout>(R.id.rootview).layoutParams.width =
            (300f * DensityUtil.deviceWidth(context) / 375).toInt()
        findViewById<ImageView>(R.id.tv_finger).setOnClickListener {
            authenticate(authCallback)
        }
        findViewById<TextView>(R.id.tv_cancle).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Public, so a caller can start a check directly with a callback of its own. A null callback
     * still saves the flag and closes the dialog. On error nothing happens, and the dialog stays
     * open for another tap.
     */
    fun authenticate(callback: (() -> Unit)?) {
        FingerManager.instance.checkFinger(context, object : FingerCheckCallback {
            override fun onAuthenticationSucceeded() {
                QLSpUtils.instance.putBoolean(SpKey.FINGER_OPEN, true)
                callback?.invoke()
                this@FingerCheckDialog.dismiss()
            }

            override fun onAuthenticationError() {
            }

        })
    }
}
