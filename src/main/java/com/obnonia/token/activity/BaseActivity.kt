/*
 * Base for the app's screens: onCreate sets the content view from getLayoutId and then calls
 * initData, so subclasses can find their views in initData. It also keeps one reusable loading
 * dialog and one reusable toast.
 */
package com.obnonia.token.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obnonia.token.dialog.LoadingDialog

abstract class BaseActivity : AppCompatActivity() {

    private var loadingDialog: LoadingDialog? = null
    private var toast: Toast? = null
    private val mLock = Any()
    /**
     * Always the activity itself, typed as BaseActivity for use as a Context.
     */
    val mContext: BaseActivity by lazy {
        this
    }

    abstract fun getLayoutId(): Int

    abstract fun initData()

    protected fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(mContext)
        }
        loadingDialog?.show()
    }

    protected fun dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog?.dismiss()
        }
    }

    fun showToast(text: String) {
        if (toast == null) {
            synchronized(mLock) {
                // Re-checked inside the lock so only one Toast is ever created; later calls change
                // its text instead.
                if (toast == null) {
                    toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
                }
            }
        }
        toast?.setText(text)
        toast?.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData()
    }

}
