/*
 * Decides which screen follows start-up, then closes itself. initData calls requestPermission,
 * which calls go. go initialises accounts, reads the stored password string and fingerprint flag,
 * and opens the matching screen. onRequestPermissionsResult can also reach go for request code
 * 100.
 */
package com.obnonia.token.activity

import android.content.pm.PackageManager
import com.obnonia.token.R
import com.obnonia.token.constant.SpKey
import com.obnonia.token.utils.AccountManager
import com.obnonia.token.utils.QLSpUtils
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_splash

    override fun initData() {
        requestPermission()
    }


    private fun go() {
        AccountManager.instance.initAccount()
        val pwdStr = QLSpUtils.instance.getString(SpKey.PWD_STR)
        val open = QLSpUtils.instance.getBoolean(SpKey.FINGER_OPEN)
        // The password check comes first, so the fingerprint flag matters only once a password is
        // stored. setting_pwd is 1 when none exists and 2 otherwise.
        if (pwdStr.isNullOrEmpty()) {
            startActivity<PwdActivity>("setting_pwd" to 1)
        } else if (open) {
            startActivity<FingerCheckActivity>()
        } else {
            startActivity<PwdActivity>("setting_pwd" to 2)
        }
        finish()
    }


    private fun requestPermission() {
        go()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            100 -> {
                // Any denied permission leaves the splash open without navigating.
                if (hasAllPermissionsGranted(grantResults)) {
                    go()
                }
                return
            }
        }
    }


    /**
     * Returns true for an empty array, since no entry is denied.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }


}
