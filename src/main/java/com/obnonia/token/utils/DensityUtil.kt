/*
 * Converts between dp, sp and pixels using the context's display metrics, rounding by adding 0.5
 * before truncating to Int.
 */
package com.obnonia.token.utils

import android.content.Context

class DensityUtil {
    companion object{

        fun dip2px(context: Context, dpValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            // With density 2.75, 10 dp gives 27.5 + 0.5 = 28.0, so 28 px; this rounding holds for
            // non-negative inputs only, since toInt truncates toward zero.
            return (dpValue * scale + 0.5f).toInt()
        }

        /**
         * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
         */
        fun px2dip(context: Context, pxValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            // With density 2.75, 100 px gives 36.36 + 0.5, truncated to 36 dp.
            return (pxValue / scale + 0.5f).toInt()
        }

        /**
         * 将px值转换为sp值，保证文字大小不变
         * （DisplayMetrics类中属性scaledDensity）
         */
        fun px2sp(context: Context, pxValue: Float): Int {
            val fontScale = context.resources.displayMetrics.scaledDensity
            return (pxValue / fontScale + 0.5f).toInt()
        }

        /**
         * 将sp值转换为px值，保证文字大小不变
         * （DisplayMetrics类中属性scaledDensity）
         */
        fun sp2px(context: Context,spValue: Float): Int {
            val fontScale = context.resources.displayMetrics.scaledDensity
            return (spValue * fontScale + 0.5f).toInt()
        }


        /**
         * 获取屏幕的宽度
         */
        fun deviceWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }
    }
}
