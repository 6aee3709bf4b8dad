/*
 * Shows a short, non-interactive hint with an icon and a message in the centre of the screen, and
 * dismisses it after one second. The constructor inflates the layout and builds the timer. Each
 * updateInfo call fills in the views and goes through showPopupWindow, which replaces the timer so
 * that every new hint stays up for its full second.
 */
package com.obnonia.token.popwindow

import android.content.Context
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.obnonia.token.R
import com.obnonia.token.utils.DensityUtil

class HintPopupWindow(context: Context) : PopupWindow(context) {

    private val mContext = context
    private var imageView  :ImageView ? = null
    private var tvContent:TextView? = null
    private lateinit var timer :CountDownTimer

    init {
        initConfig()
        initTimer()
    }

    private fun initTimer() {
        // Both the duration and the tick interval are one second, so only onFinish does work: it
        // dismisses the popup.
        timer = object:CountDownTimer(1000,1000){
            override fun onFinish() {
                dismiss()
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }
    }

    private fun initConfig() {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.popwindow_tip, null)
        view.alpha = 0.7f
        contentView = view
        width = DensityUtil.dip2px(mContext, 148F)
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Because the hint is neither focusable nor outside-touchable, it does not take input away
        // from the screen beneath it.
        isFocusable = false
        isOutsideTouchable = false

        imageView = view.findViewById(R.id.image)
        tvContent = view.findViewById(R.id.tv_content)
        update()
    }

    /**
     * src is a drawable resource id. Repeated calls restart the one-second display with the new
     * icon and text.
     */
    fun updateInfo(src:Int,msg:String,parent:View){
        //update new drawable
        imageView?.setImageResource(src)
        tvContent?.text = msg
        showPopupWindow(parent)
    }

    private fun showPopupWindow(parent: View) {
        // The old timer is cancelled so it cannot dismiss the new hint early; calling onFinish
        // directly dismisses any popup still on screen, and initTimer then replaces the old timer
        // with a fresh one-second timer.
        timer.cancel()
        timer.onFinish()
        initTimer()
        if (!this.isShowing) {
            this.showAtLocation(parent, Gravity.CENTER, 0, 0)
        } else {
            this.dismiss()
        }
        // Started only after showing, so the hint dismisses itself about one second later.
        timer.start()
    }
}
