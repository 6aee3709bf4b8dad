/*
 * Toggles the stored SpKey.FINGER_OPEN flag, with the switch image always redrawn from the stored
 * value by updateImageSrc. Turning it off writes false at once. Turning it on shows
 * FingerCheckDialog and starts its authentication 100 ms later. authCallback only refreshes the
 * image on the UI thread and never writes the flag, so the switch shows "on" only if the stored
 * flag has changed by then.
 */
package com.obnonia.token.activity

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.obnonia.token.R
import com.obnonia.token.constant.SpKey
import com.obnonia.token.dialog.FingerCheckDialog
import com.obnonia.token.utils.QLSpUtils

class FingerSettingActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_finger_setting
    }

    override fun initData() {
        findViewById<RelativeLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = "指纹设置"

        val authCallback: () -> Unit = {
            this@FingerSettingActivity.runOnUiThread {
                updateImageSrc()
            }
        }

        updateImageSrc()

        findViewById<ImageView>(R.id.iv_swith).setOnClickListener {
            // The stored flag, not the current image, decides which branch runs.
            if (QLSpUtils.instance.getBoolean(SpKey.FINGER_OPEN)) {
                QLSpUtils.instance.putBoolean(SpKey.FINGER_OPEN, false)
                updateImageSrc()
            } else {
                val fingerDlg = FingerCheckDialog(mContext, authCallback)
                fingerDlg.show()


                findViewById<ImageView>(R.id.iv_swith).postDelayed({
                    this@FingerSettingActivity.runOnUiThread {
                        fingerDlg.authenticate(authCallback)
                    }
                }, 100L)


            }
        }
    }


    private fun updateImageSrc() {
        var open = QLSpUtils.instance.getBoolean(SpKey.FINGER_OPEN)
        findViewById<ImageView>(R.id.iv_swith).setImageResource(if (open) R.mipmap.open_icon else R.mipmap.close_icon)
    }
}
