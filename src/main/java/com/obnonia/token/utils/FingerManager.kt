/*
 * Runs a fingerprint or biometric check through one shared instance and reports the outcome to a
 * FingerCheckCallback. checkFinger picks BiometricPrompt on API levels above P and
 * FingerprintManagerCompat otherwise. Both paths first require a secure lock screen and return
 * without calling back when there is none. Success and error are forwarded to the callback, while
 * single failed attempts are not, so the prompt or sensor keeps listening.
 */
package com.obnonia.token.utils

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.obnonia.token.interfaces.FingerCheckCallback

/**
 * 指纹相关操作类
 */
class FingerManager private constructor() {

    private var cancellationSignal : CancellationSignal? = null
    /**
     * 是否支持指纹
     */
    fun isSupportFinger(context: Context) : Boolean{
        // isKeyguardSecure is true when a PIN, pattern or password lock is set; it does not check
        // for enrolled fingerprints or sensor hardware.
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardSecure// 设备有没有设置屏幕锁
    }

    fun checkFinger(context: Context,callback: FingerCheckCallback?){
        // Levels above P use BiometricPrompt; P and below go through the compat fingerprint
        // manager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            showBiometricPromptDialog(context,callback)
        }else{
            fingerManagerDialog(context,callback)
        }
    }



    // 9.0以上审查指纹
    private fun showBiometricPromptDialog(context: Context, callback: FingerCheckCallback?){
        val keyguardManager =  context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguardManager.isKeyguardSecure){
            return
        }

        val builder = BiometricPrompt.Builder(context)
            .setTitle("云岭指纹ID")
               // On Q, device credentials are disabled and a negative button is supplied, which
               // BiometricPrompt requires when credentials are not allowed; on R and later either
               // the lock-screen credential or a weak biometric is accepted.
               if (keyguardManager.isDeviceSecure){//设置了锁屏密码
                  when{
                      Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                          builder.setDeviceCredentialAllowed(false)
                          builder.setNegativeButton("取消",{
                              it.run()
                          }) { dialog, which -> }
                      }
                      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                          builder.setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL or BiometricManager.Authenticators.BIOMETRIC_WEAK)
                      }

                  }
              }

        val biometricPrompt = builder.build()
        // A fresh platform CancellationSignal is made per call and not kept, and the executor runs
        // each callback directly on the thread that delivers it.
        biometricPrompt.authenticate(android.os.CancellationSignal(),{ it.run() },object : BiometricPrompt.AuthenticationCallback(){
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                super.onAuthenticationSucceeded(result)
                callback?.onAuthenticationSucceeded()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                super.onAuthenticationError(errorCode, errString)
                callback?.onAuthenticationError()
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        })
    }



    private fun fingerManagerDialog(context: Context,callback: FingerCheckCallback?){
        val fingerprintManagerCompat = FingerprintManagerCompat.from(context)//指纹管理类
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val isSecure = keyguardManager.isKeyguardSecure// 设备有没有设置屏幕锁
        if (!isSecure){
            return
        }
        // No crypto object and flags 0; the shared cancellation signal from getCancelSignal is
        // passed.
        fingerprintManagerCompat.authenticate(null,0,getCancelSignal(),object : FingerprintManagerCompat.AuthenticationCallback(){
            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                super.onAuthenticationSucceeded(result)
                callback?.onAuthenticationSucceeded()
            }

            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                super.onAuthenticationError(errMsgId, errString)
                callback?.onAuthenticationError()

            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        },null)
    }

    /**
     * Reuses the stored compat signal until it has been cancelled, then replaces it, so a later
     * authenticate call is not handed an already-cancelled signal.
     */
    private fun getCancelSignal() : CancellationSignal?{
        if (cancellationSignal == null){
            cancellationSignal = CancellationSignal()
        }
        if (cancellationSignal?.isCanceled == true){
            cancellationSignal = CancellationSignal()
        }
        return cancellationSignal
    }


    private object SingleHolder {
        val holder = FingerManager()
    }

    companion object {
        val instance = SingleHolder.holder
    }
}
