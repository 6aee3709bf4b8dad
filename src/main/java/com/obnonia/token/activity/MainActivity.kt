/*
 * Main screen: it lists stored accounts, fetches each account's token from the server as JSON, and
 * counts down each token's remaining time once per second. initData wires the buttons and adapter
 * callbacks, checks the app version, shows a one-time fingerprint prompt, then calls initDatas.
 * initDatas rebuilds the list from AccountManager, and requestTokens posts one request per account
 * and starts the one-second handler loop. updateCountDown decrements remaining times and requests
 * a new token when one runs out, and every response is applied through updateTokenInfo by account.
 * onPause stops the loop, and later onResume calls restart it through initDatas.
 */
package com.obnonia.token.activity

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.king.app.dialog.AppDialog
import com.king.app.updater.AppUpdater
import com.king.app.updater.UpdateConfig
import com.king.app.updater.callback.UpdateCallback
import com.king.app.updater.http.OkHttpManager
import com.obnonia.token.R
import com.obnonia.token.adpter.TokenAdapter
import com.obnonia.token.bean.TokenBean
import com.obnonia.token.bean.TokenNetBean
import com.obnonia.token.bean.VersionBean
import com.obnonia.token.constant.SpKey
import com.obnonia.token.constant.StrKey
import com.obnonia.token.dialog.FingerCheckDialog
import com.obnonia.token.dialog.VersionDialog
import com.obnonia.token.divider.VerticalItemDecoration
import com.obnonia.token.http.OkhttpManager
import com.obnonia.token.utils.AccountManager
import com.obnonia.token.utils.CommonUtils
import com.obnonia.token.utils.FingerManager
import com.obnonia.token.utils.QLSpUtils

import java.io.File

import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity() {
    private var exitTime: Long = 0
    private val datas = mutableListOf<TokenBean>()
    /**
     * Only message 1 is handled, and updateCountDown posts the next message 1 itself, so one
     * queued message keeps the per-second loop running.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        if (it.what == 1) {
            updateCountDown()
        }
        true
    })
    /**
     * These views are set only when the download dialog is inflated in onDownloading; before that
     * they are null and updateProgress does nothing.
     */
    private var progressBar: ProgressBar? = null
    private var tvProgress: TextView? = null
    private var updateTimes = 0
    /**
     * initData already calls initDatas, so this flag stops the first onResume from loading the
     * list a second time.
     */
    private var isFirstOnResume = true
    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initData() {
        iv_menu.setOnClickListener {
            startActivity<SettingActivity>()
        }
        iv_add.setOnClickListener {
            startActivity<AddFirstActivity>()
        }
        getVersion()
        val linearLayoutManager = LinearLayoutManager(mContext)
        recycleview.layoutManager = linearLayoutManager
        recycleview.addItemDecoration(VerticalItemDecoration(resources.getDimension(R.dimen.SPACE_12).toInt()))
        // The callbacks receive a bean or a list position; rename and delete use the same index in
        // datas and AccountManager, so the two lists must stay in the same order.
        tokenAdapter = TokenAdapter({
            //刷新这个
            requestOne(it)
        }, { position, newUserName ->
            //修改用户名
            datas[position].userName = newUserName
            AccountManager.instance.changeUserName(position, newUserName)
        }, {
            //删除这条
            datas.removeAt(it)
            // Removing by the same index from both lists keeps later positions aligned.
            AccountManager.instance.deleteAccount(it)
            tokenAdapter.updateInfos(datas)
            if (datas.isEmpty()) {
                recycleview.visibility = View.GONE
            }
        })
        recycleview.adapter = tokenAdapter
        val callBack: () -> Unit = {
            runOnUiThread {
                Toast.makeText(mContext, "验证成功", Toast.LENGTH_SHORT).show()
            }
        }
        val hasHintFinger = QLSpUtils.instance.getBoolean(SpKey.FINGER_HINT)
        //支持指纹并且没有提示过
        if (FingerManager.instance.isSupportFinger(mContext) && !hasHintFinger) {
            val fingerCheckDialog = FingerCheckDialog(mContext, callBack)
            fingerCheckDialog.show()
            // Authentication starts 100 ms after the dialog is shown, using the same success
            // callback that shows the toast.
            iv_add.postDelayed({
                fingerCheckDialog.authenticate(callBack)
            }, 100)
            QLSpUtils.instance.putBoolean(SpKey.FINGER_HINT, true)
        }
        initDatas()
    }

    private fun getVersion() {
        // Protocol "5" is the version check; any nonzero NeedUpdate opens VersionDialog, whose
        // confirm action starts the download below.
        val params = hashMapOf("Protocol" to "5", "version" to "1.0.5", "system" to "android")
        val json = Gson().toJson(params)
        showLoading()
        OkhttpManager.getInstance().postJson(StrKey.BASEURL, json, {
            dismissLoading()
            val bean = Gson().fromJson<VersionBean>(it, VersionBean::class.java)
            if (bean.NeedUpdate != 0) {
                val versionDialog = VersionDialog(this@MainActivity, {
                    showVersionDialog(bean.UpdateURL)
                })
                versionDialog.show()
                versionDialog.setTipText(bean.UpdateInfo)
            }
        }, {
            dismissLoading()
        })
    }

    fun showVersionDialog(mUrl: String) {
        val updateConfig = UpdateConfig()
        updateConfig.url = mUrl
        updateConfig.addHeader("token", "xxxxxx")
        val updater = AppUpdater(this, updateConfig).setHttpManager(OkHttpManager.getInstance()).setUpdateCallback(object: UpdateCallback{

                override fun onDownloading(isDownloading: Boolean) {
                    // When a download is already running, only a toast is shown; otherwise a
                    // progress dialog is inflated and its views are kept for updateProgress.
                    if (isDownloading) {
                        showToast("已经在下载中,请勿重复下载。")
                    } else {
                        showToast("开始下载…")
                        val view = LayoutInflater.from(this@MainActivity)
                                .inflate(R.layout.dialog_progress, null)
                        tvProgress = view.findViewById(R.id.tvProgress)
                        progressBar = view.findViewById(R.id.progressBar)
                        AppDialog.INSTANCE.showDialog(this@MainActivity, view, false)
                    }
                }

                override fun onStart(url: String) {
                    // Progress 0 takes the else branch in updateProgress, so the start text is
                    // shown instead of a percentage.
                    updateProgress(0, 100)
                }

                override fun onProgress(progress: Long, total: Long, isChange: Boolean) {
                    if (isChange) {
                        updateProgress(progress, total)
                    }
                }

                override fun onFinish(file: File) {
                    AppDialog.INSTANCE.dismissDialog()
                    showToast("下载完成")
                }

                override fun onError(e: Exception) {
                    AppDialog.INSTANCE.dismissDialog()
                    showToast("下载失败")
                }

                override fun onCancel() {
                    AppDialog.INSTANCE.dismissDialog()
                    showToast("取消下载")
                }
            })
        updater.start()
    }

    private fun updateProgress(progress: Long, total: Long) {
        if (tvProgress == null || progressBar == null) {
            return
        }
        if (progress > 0) {
            // Multiplying by 1f first avoids integer division; progress 512 of total 2048 gives
            // 0.25 × 100 = 25, shown as "25%".
            val p = (progress * 1f / total * 100).toInt()
            tvProgress!!.text = getString(R.string.app_updater_progress_notification_content) + p + "%"
            progressBar!!.progress = p
        } else {
            tvProgress!!.text = getString(R.string.app_updater_start_notification_content)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isFirstOnResume) {
            initDatas()
        }
        isFirstOnResume = false
    }

    override fun onPause() {
        super.onPause()
        // This removes the pending tick so the countdown stops while the screen is not visible.
        handler.removeMessages(1)
    }

    private fun updateCountDown() {
        datas.forEach {
            val available = it.available
            // && binds tighter than ||, so an entry is skipped when available is null or is zero
            // or negative but not -1. For example, "-1" and "3" are counted down, while "0" is
            // skipped.
            if (available == null || available.toInt() != -1 && available.toInt() <= 0) {
                return@forEach
            }
            val remainTime = it.remainTime
            // An empty or "0" remaining time triggers a new request for that account; otherwise
            // the value is decremented as text, so "30" becomes "29".
            if (remainTime.isNullOrEmpty() || remainTime == "0") {
                requestOne(it)
            } else {
                it.remainTime = (remainTime.toInt() - 1).toString()
            }
        }
        handler.sendEmptyMessageDelayed(1, 1000)
    }

    override fun onBackPressed() {
        // A second back press within 2000 ms of the first closes the activity; otherwise the press
        // only shows the hint and resets the timer.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            exitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    /**
     * The list is rebuilt in AccountManager's order, which the index-based rename and delete
     * callbacks rely on.
     */
    private fun initDatas() {
        val accountInfos = AccountManager.instance.accountInfos
        datas.clear()
        accountInfos.forEach {
            datas.add(TokenBean(it.companyName, it.account, it.telPhone, it.userName))
        }
        tokenAdapter.updateInfos(datas)
        if (!datas.isEmpty()) {
            recycleview.visibility = View.VISIBLE
            //刷新token值
            requestTokens()
        } else {
            recycleview.visibility = View.GONE
        }
    }

    private fun requestTokens() {
        //根据请求的token发请求
        datas.forEach {
            requestOne(it)
        }
        // The first countdown tick starts one second after all requests are sent.
        handler.sendEmptyMessageDelayed(1, 1000)
    }

    private fun requestOne(tokenBean: TokenBean) {
        // Protocol "4" requests a token for one account, identified by the device ID, account and
        // phone number.
        val params = hashMapOf("Protocol" to "4", "checkID" to CommonUtils.getIMEINew(mContext), "account" to tokenBean.account, "tel" to tokenBean.tel)
        val json = Gson().toJson(params)
        OkhttpManager.getInstance().postJson(StrKey.BASEURL, json, {
            if (it != null) {
                val tokenInfoBean = Gson().fromJson<TokenNetBean>(it, TokenNetBean::class.java)
                // Status "0" applies the server data; status "1" applies fixed values for this
                // account; any other status, a null body or a failed request leaves the entry
                // unchanged.
                if (tokenInfoBean.Status == "0") {
                    //更新这条
                    updateTokenInfo(tokenInfoBean)
                } else if (tokenInfoBean.Status == "1") {
                    updateTokenInfo(TokenNetBean("0", "0", "-2", "-1", "", tokenBean.account))
                }
            }
        }, {
        })
    }

    private fun updateTokenInfo(netInfo: TokenNetBean) {
        for (bean in datas) {
            // Only the first bean with a matching account is updated, but the adapter is refreshed
            // even when no account matches.
            if (bean.account == netInfo.account) {
                bean.available = netInfo.days
                bean.token = netInfo.TokenCode
                bean.totalTime = netInfo.alltimes
                bean.remainTime = netInfo.times
                break
            }
        }
        tokenAdapter.updateInfos(datas)
    }

    /**
     * This is assigned in initData before initDatas or any callback uses it.
     */
    private lateinit var tokenAdapter: TokenAdapter
}
