/*
 * Shows a "加载中" indicator whose image spins on its own centre, without dimming the screen behind.
 * Touches outside do not close it. This code leaves back-key cancelling at the Dialog default.
 */
package com.obnonia.token.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obnonia.token.R
import com.obnonia.token.utils.DensityUtil

class LoadingDialog(private val mContext: Context) :
    Dialog(
        mContext,
        R.style.dialog
    ) {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clearing FLAG_DIM_BEHIND keeps the screen behind at full brightness while loading.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.popwindow_tip)
        // 148 of 375 design units, so a deviceWidth of 1080 gives 426.24, truncated to 426.
        findViewById<ConstraintLayout>(R.id.rootview).layoutParams.width =
            (148f * DensityUtil.deviceWidth(context) / 375).toInt()
        findViewById<TextView>(R.id.trade_textTip).text = "加载中"
        findViewById<ImageView>(R.id.image).setImageResource(R.mipmap.loading)
        // The pivot is at 0.5 of the image's own width and height, so it turns on its centre
        // rather than its top-left corner.
        val rotateAnimation =
            RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.interpolator = LinearInterpolator()
        // Repeats forever, one turn every 1500 ms, at even speed.
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.duration = 1500
        findViewById<ImageView>(R.id.image).animation = rotateAnimation
    }

}
