/*
 * Shows the settings list and handles logout and in-app updates. initData fills the list from
 * getSettingInfos, and onResume fills it again so the fingerprint row follows current device
 * support. The adapter listener requests storage permissions and then calls getVersion, which
 * posts a JSON request to StrKey.BASEURL and parses the reply into a VersionBean. If an update is
 * needed, VersionDialog calls showVersionDialog, which sets up AppUpdater with the download URL.
 * The download callbacks inflate a progress dialog and keep its views in tvProgress and
 * progressBar, which updateProgress writes to. The dialog is closed on finish, error or cancel.
 */
package com.obnonia.token.activity

import android.view.LayoutInflater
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
import com.king.app.updater.util.PermissionUtils
import com.obnonia.token.R
import com.obnonia.token.adpter.SettingAdapter
import com.obnonia.token.bean.SettingInfo
import com.obnonia.token.bean.VersionBean
import com.obnonia.token.constant.SpKey
import com.obnonia.token.constant.StrKey
import com.obnonia.token.dialog.VersionDialog
import com.obnonia.token.http.OkhttpManager
import com.obnonia.token.utils.FingerManager
import com.obnonia.token.utils.QLSpUtils

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_setting.*

import org.jetbrains.anko.startActivity

class SettingActivity : BaseActivity() {
    private lateinit var adapter: SettingAdapter
    /**
     * Both stay null until a download starts and the progress dialog is inflated; updateProgress
     * does nothing while either one is null.
     */
    private var tvProgress: TextView? = null
    private var progressBar: ProgressBar? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initData() {
        iv_back.setOnClickListener { finish() }
        tvVersion.text = "版本1.0.5"
        recycleview.layoutManager = LinearLayoutManager(this)
        adapter = SettingAdapter()
        recycleview.adapter = adapter
        adapter.updateDatas(getSettingInfos())
        //退出
        login_out.setOnClickListener {
            // Logout goes to the fingerprint check when the stored FINGER_OPEN flag is true,
            // otherwise to PwdActivity in mode 2 (enter the existing PIN).
            if (QLSpUtils.instance.getBoolean(SpKey.FINGER_OPEN)) {
                startActivity<FingerCheckActivity>()
            } else {
                startActivity<PwdActivity>("setting_pwd" to 2)
            }

            finish()
        }
        // The permission request is asynchronous; getVersion runs right after it is issued, with
        // 102 as the request code.
        adapter.setListener {
            //获取权限
            PermissionUtils.verifyReadAndWritePermissions(
                this@SettingActivity, 102
            )
            getVersion()
        }

    }

    private fun getVersion() {
        // Gson turns the map into a JSON object with Protocol, version and system; the version
        // value matches the label set in initData.
        val map = HashMap<String, String>()
        map["Protocol"] = "5"
        map["version"] = "1.0.5"
        map["system"] = "android"
        val json: String = Gson().toJson(map)
        showLoading()
        OkhttpManager.getInstance().postJson(StrKey.BASEURL, json, {
            dismissLoading()
            val version: VersionBean = Gson().fromJson(it, VersionBean::class.java)
            // Only NeedUpdate 0 counts as current; any other value opens the update dialog.
            if (version.NeedUpdate == 0) {
                Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show()
            } else {
                // The dialog's callback starts the download from UpdateURL.
                val versionDialog = VersionDialog(this, {
                    showVersionDialog(version.UpdateURL)
                })
                versionDialog.show()
                versionDialog.setTipText(version.UpdateInfo)
            }

        }, {
            // Failure also hides the loading indicator; a toast appears only when the exception
            // carries a message.
            dismissLoading()
            it.message?.let { showToast(it) }
        })
    }

    fun showVersionDialog(mUrl: String) {
        val updater = AppUpdater(this, UpdateConfig().apply {
            url = mUrl
            addHeader("token", "xxxxxx")
        })
        .setHttpManager(OkHttpManager.getInstance())
        .setUpdateCallback(object : UpdateCallback {

            override fun onDownloading(isDownloading: Boolean) {
                // True means a download is already running. Only the false branch builds the
                // progress dialog, so its views are replaced on each new download.
                if (isDownloading) {
                    showToast("已经在下载中,请勿重复下载。")
                } else {
                    showToast("开始下载…")
                    val view =
                        LayoutInflater.from(this@SettingActivity).inflate(R.layout.dialog_progress, null)
                    tvProgress = view.findViewById(R.id.tvProgress)
                    progressBar = view.findViewById(R.id.progressBar)
                    AppDialog.INSTANCE.showDialog(this@SettingActivity, view, false)
                }
            }

            override fun onStart(url: String) {
                // Passing progress 0 makes updateProgress show the start text, not a percentage.
                updateProgress(0, 100)
            }

            override fun onProgress(progress: Long, total: Long, isChange: Boolean) {
                // Views are redrawn only when the callback flags a change.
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
            // Float division keeps fractions: progress 250 of total 1000 gives 0.25 × 100 = 25,
            // shown as "…25%" with the bar at 25.
            val curProgress = (progress * 1.0f / total * 100).toInt()
            tvProgress!!.text = getString(R.string.app_updater_progress_notification_content) + curProgress + "%"
            progressBar!!.progress = curProgress
        } else {
            // Progress 0, as sent from onStart, shows the start message.
            tvProgress!!.text = getString(R.string.app_updater_start_notification_content)
        }
    }

    override fun onResume() {
        super.onResume()
        adapter.updateDatas(getSettingInfos())
    }

    /**
     * Rows are added in display order. The fingerprint row, the only one with 1 as its second
     * value, is added only when FingerManager reports support, so the list has three or four rows.
     */
    private fun getSettingInfos(): List<SettingInfo> {
        val list: ArrayList<SettingInfo> = ArrayList()
        list.add(SettingInfo("账号排序",0))
        list.add(SettingInfo("修改密码",0))
        if (FingerManager.instance.isSupportFinger(this)) {
            list.add(SettingInfo("指纹登录",1))
        }
        list.add(SettingInfo("版本更新",0))
        return list
    }


}
