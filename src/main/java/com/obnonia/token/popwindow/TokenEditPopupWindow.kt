/*
 * Small white popup that offers edit and delete actions, reported to the caller through
 * clickListener as 1 and 2, after which it closes. The constructor inflates the layout, hides the
 * edit item when showEdit is false, and places the arrow image. showPopupWindow then opens the
 * popup at a horizontal offset derived from the screen width and the measured label width, at the
 * parent's vertical position on screen.
 */
package com.obnonia.token.popwindow

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.obnonia.token.R
import com.obnonia.token.utils.DensityUtil

/**
 * 触屏编辑window
 */
class TokenEditPopupWindow(context: Context,
                                private val showEdit:Boolean = true //现实编辑按钮
                                , private val clickListener: (Int) -> Unit) : PopupWindow(context) {

    private val mContext = context
    private var textLength:Int = 0

    init {
        initConfig()
    }

    private fun initConfig() {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.token_popwindow, null)
        contentView = view
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
        animationStyle = android.R.style.Animation_Dialog

        val tv_edit = view.findViewById<TextView>(R.id.tv_edit)
        //获取文本长度
        textLength = tv_edit.paint.measureText("编辑").toInt()
        tv_edit.setOnClickListener {
            clickListener.invoke(1)
            dismiss()
        }
        //分隔区
        val stub = view.findViewById<View>(R.id.stub)
        val tv_delete = view.findViewById<TextView>(R.id.tv_delete)
        tv_delete.setOnClickListener {
            clickListener.invoke(2)
            dismiss()
        }
        val ivArrow = view.findViewById<ImageView>(R.id.iv_arror)
        val layoutParams = ivArrow.layoutParams as RelativeLayout.LayoutParams
        if (!showEdit) {
            tv_edit.visibility = View.GONE
            stub.visibility = View.GONE
            // With only delete shown, the arrow is centred under that single item.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        }else {
            //标签宽度+paddingLeft+paddingRight
            layoutParams.leftMargin = textLength + tv_edit.paddingLeft + tv_edit.paddingRight - DensityUtil.dip2px(mContext, 13F) / 2
        }
        update()
    }


    fun showPopupWindow(parent: View) {
        val location = IntArray(2)

        parent.getLocationOnScreen(location)
        if (!this.isShowing) {
            // Multiplying before dividing keeps integer precision: a 1080px-wide screen gives
            // 1080*330/375 = 950.
            val windowWidth = DensityUtil.deviceWidth(parent.context) * 330 / 375
            // With a 40px label, edit shown gives x = 950 - 160 = 790, and delete only gives x =
            // 950 - 100 = 850.
            this.showAtLocation(parent, Gravity.NO_GRAVITY, windowWidth-(textLength*if (showEdit) 4.0f else 2.5f).toInt() , location[1])
        } else {
            // Calling this while the popup is open closes it, so the method toggles.
            dismiss()
        }
    }
}
