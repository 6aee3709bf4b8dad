/*
 * Asks for a fingerprint through FingerManager.checkFinger once, 100 ms after the screen is set
 * up, and again each time the fingerprint image is tapped. On success it shows a toast, opens
 * MainActivity and closes itself. On error it only shows a toast, so the user can retry or tap
 * go_pwd to open PwdActivity with setting_pwd set to 4.
 */
package com.obnonia.token.activity

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.obnonia.token.R
import com.obnonia.token.interfaces.FingerCheckCallback
import com.obnonia.token.utils.FingerManager
import org.jetbrains.anko.startActivity

class FingerCheckActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_finger_check
    }


    override fun initData() {
        findViewById<LinearLayout>(R.id.go_pwd).setOnClickListener {
            startActivity<PwdActivity>("setting_pwd" to 4)
            finish()
        }

        findViewById<ImageView>(R.id.iv_check).setOnClickListener {
            authenticate()
        }
        findViewById<ImageView>(R.id.iv_check).postDelayed({
            authenticate()
        },100L)
    }




    private fun authenticate() {
        FingerManager.instance.checkFinger(mContext, object : FingerCheckCallback {
            override fun onAuthenticationSucceeded() {
                this@FingerCheckActivity.runOnUiThread {
                    Toast.makeText(mContext, "验证成功", Toast.LENGTH_SHORT).show()
                    finish()
                }
                // This runs outside the runOnUiThread block, on whatever thread delivers the
                // success callback.
                startActivity<MainActivity>()
            }

            override fun onAuthenticationError() {
                this@FingerCheckActivity.runOnUiThread {
                    Toast.makeText(mContext, "认证失败", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    
}
