/*
 * Custom view that draws a ring whose coloured arc shrinks with the remaining value, with that
 * number printed in the centre. Every constructor funnels into the four-argument one, which reads
 * colours, text size and ring width from styled attributes and prepares the two paints. Callers
 * set the maximum and the current value through setDuration, setProgressMax or progress. Each of
 * these calls invalidate, and onDraw derives the arc sweep from remainTime relative to maxValue.
 */
package com.obnonia.token.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.obnonia.token.R
import com.obnonia.token.utils.DensityUtil

/**
 * 圆形倒计时进度条
 */
class CountDownProgressBar : View {

    // 圆环宽度
    private var circleWidth: Int = 0

    // 圆环底色
    private var firstColor: Int = 0

    // 当前的颜色
    private var secondColor: Int = 0

    // 文字的颜色
    private var textColor: Int = 0

    // 字体的大小
    private var textsize: Int = 0

    // 最大进度
    private var maxValue: Int = 0

    // 当前进度
    private var remainTime: Int = 0

    /**
     * Sweep of the arc in degrees, recomputed on every draw.
     */
    private var alphaAngle: Float = 0f

    // 画圆弧的画笔
    private var circlePaint: Paint? = null

    // 画文字的画笔
    private var textPaint: Paint? = null

    constructor(context: Context?):this(context,null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs,0)

    constructor(context: Context?, attrs: AttributeSet?,defStyle: Int) : this(context, attrs,defStyle,0)

    constructor(context: Context?, attrs: AttributeSet?,defStyleAttr:Int,defStyleRes: Int) : super(context, attrs,defStyleAttr,defStyleRes) {
        val typedArray = context?.theme?.obtainStyledAttributes(attrs, R.styleable.CountDownProgressBar, defStyleAttr, defStyleRes)



        // indexCount and getIndex cover only attributes actually set in XML or style, so an absent
        // attribute leaves its field at 0 and the fallback values below are not applied.
        val indexCount = typedArray!!.indexCount
        for (i in 0 until indexCount){
            // The numeric cases stand for positions within the CountDownProgressBar styleable
            // array.
            when(val attr = typedArray.getIndex(i)){
                0 -> {
                    textColor = typedArray.getColor(attr,resources.getColor(R.color.qlColorBlueText))
                }
                1 -> {
                    textsize = typedArray.getDimensionPixelSize(attr, DensityUtil.dip2px(context,12F))
                }
                2 -> {
                    circleWidth = typedArray.getDimensionPixelSize(attr,DensityUtil.dip2px(context,6F))
                }
                3 ->{
                    firstColor = typedArray.getColor(attr,resources.getColor(R.color.qlColorMainBg))
                }
                4 ->{
                    secondColor = typedArray.getColor(attr,resources.getColor(R.color.qlColorBlueBg))
                }
            }
        }

        // The TypedArray must not be read after it is recycled.
        typedArray.recycle()

        circlePaint = Paint()
        circlePaint!!.isAntiAlias = true
        circlePaint!!.isDither = true
        circlePaint!!.strokeWidth = circleWidth.toFloat()

        textPaint = Paint()
        //设置抗锯齿
        textPaint!!.isAntiAlias = true
        //设置图像的抖动处理
        textPaint!!.isDither = true
        //设置文字大小
        textPaint!!.textSize = textsize.toFloat()
        //设置文字颜色
        textPaint!!.color = textColor

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Both centre coordinates use width / 2, so height plays no part in placing the ring.
        val center = width / 2
        // Example: a width of 200 with circleWidth 12 gives a centre of 100 and a radius of 88.
        val radius = center - circleWidth

        drawCircle(canvas, center, radius)
        drawText(canvas, center)
    }

    private fun drawCircle(canvas: Canvas?, center: Int, radius: Int) {
        //画圆
        circlePaint!!.color = firstColor
        circlePaint!!.style = Paint.Style.STROKE
        // The full ring is drawn first in firstColor, so the arc painted afterwards appears on top
        // of it.
        canvas?.drawCircle(center.toFloat(), center.toFloat(), radius.toFloat(), circlePaint!!)

        //设置一个矩形，表示圆的外切四边形
        val oval = RectF((center - radius).toFloat(), (center - radius).toFloat(), (center + radius).toFloat(), (center + radius).toFloat())

        //画弧形
        circlePaint!!.color = secondColor
        //设置弧形末端是圆角
        circlePaint!!.strokeCap = Paint.Cap.ROUND
        // Example: remainTime 15 of maxValue 60 gives 360*15/60 = 90; the arc starts at 180 (left)
        // and sweeps 90 degrees clockwise to 270 (top), so it always ends at the top.
        alphaAngle = (360 * remainTime).toFloat() / maxValue
        canvas?.drawArc(oval, 270 - alphaAngle, alphaAngle, false, circlePaint!!)
    }

    private fun drawText(canvas: Canvas?, center: Int) {
        //画文字
        textPaint?.textAlign = Paint.Align.CENTER
        val fontMetrics = textPaint?.fontMetrics
        // top is negative and bottom positive, so half their sum is the offset from the baseline
        // to the text's middle. For example, -30 and 8 give -11, which puts the baseline at center
        // + 11 and centres the digits.
        val offsetY = if (fontMetrics == null) 0f else (fontMetrics.top / 2 + fontMetrics.bottom / 2)
        canvas?.drawText(remainTime.toString(), center.toFloat(), center - offsetY, textPaint!!)
    }

    /**
     * Sets the maximum and the remaining value together, with a single redraw.
     */
    fun setDuration(maxValue:Int, curValue:Int){
        this.maxValue = maxValue
        remainTime = curValue
        invalidate()
    }

    fun setProgressMax(max: Float) {
        // The fractional part of max is dropped.
        maxValue = max.toInt()
        invalidate()
    }

    fun setProgressWithAnimation(value: Float) {
        // No animation is run; the value is applied at once through progress.
        progress = value
    }

    /**
     * The share of the ring still shown, in the same unit as the maximum.
     */
    var progress: Float
        get() = remainTime.toFloat()
        set(value) {
            // Fractional values are truncated, so 4.9 is drawn as 4.
            remainTime = value.toInt()
            invalidate()
        }

}
