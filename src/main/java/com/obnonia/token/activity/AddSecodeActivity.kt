/*
 * Binds a phone number to the account passed in the intent through a two-step exchange with
 * StrKey.BASEURL. An area code is chosen in a BottomDialog, tv_get posts Protocol "2" to request a
 * verification code, and tv_sure posts Protocol "3" with that code. mLastSelectedPosition sets the
 * required digit count (11 at index 0, 8 otherwise) for both the input filter and tv_get's
 * clickability, and tv_sure reuses that clickability as its own gate. A successful request starts
 * a countdown that blocks new requests until it ends. A successful submit stores an AccountInfo,
 * returns RESULT_OK and finishes.
 */
package com.obnonia.token.activity

import android.app.Activity
import android.os.Build
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import com.google.gson.Gson
import com.obnonia.token.R
import com.obnonia.token.bean.AccountInfo
import com.obnonia.token.bean.FiledMenu
import com.obnonia.token.bean.HttpCommonBean
import com.obnonia.token.constant.StrKey
import com.obnonia.token.dialog.BottomDialog
import com.obnonia.token.http.OkhttpManager
import com.obnonia.token.popwindow.HintPopupWindow
import com.obnonia.token.utils.AccountManager
import com.obnonia.token.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_add_secode.*

class AddSecodeActivity : BaseActivity() {
    // Assigned in initData; its own selection callback refers back to it, which works because the
    // callback only runs after the assignment.
    private lateinit var dialog: BottomDialog
    // Area-code entries filled by initTelDatas; mLastSelectedPosition indexes into this list, and
    // index 0 is the only one with the 11-digit rule.
    private val telDatas: MutableList<FiledMenu> = mutableListOf()
    private var mLastSelectedPosition = 0
    // Set by startCountTimer and cleared in onFinish; while true, taps on tv_get send no request.
    private var isGetVerifyRunning = false
    lateinit var account: String
    private var timer: CountDownTimer? = null
    var popupHint: HintPopupWindow? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_add_secode
    }

    override fun initData() {
        popupHint = HintPopupWindow(mContext)
        iv_back.setOnClickListener { finish() }
        // A missing extra becomes the text "null" here, since toString on a null String? returns
        // that.
        account = intent.getStringExtra("account").toString()
        initTelDatas()
        dialog = BottomDialog(mContext, telDatas, { position ->
            telDatas[mLastSelectedPosition].isSelect = false
            telDatas[position].isSelect = true
            tvAreaCode.text = telDatas[position].subName
            mLastSelectedPosition = position
            // mLastSelectedPosition is updated before this line, so the afterTextChanged triggered
            // by clearing the field judges the empty text against the new area's rule and disables
            // tv_get.
            et_tel.setText("")
            // mainland numbers have 11 digits, the other area 8
            et_tel.filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(
                    if (mLastSelectedPosition == 0) 11 else 8
                )
            )
            dialog.notifyDataChanged()
        })
        tv_title.text = "添加账号"
        et_tel.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val phone = s.toString()
                // Clickable only at the exact length for the selected area: at index 0, 11 digits
                // give true and 10 digits give false.
                val clickable =
                    when (mLastSelectedPosition) {
                        0 ->
                            !(phone.isEmpty() || phone.length != 11)
                        else ->
                            !(phone.isEmpty() || phone.length != 8)
                    }

                tv_get.isClickable = clickable
                tv_get.setTextColor(
                    mContext.resources.getColor(
                        if (clickable) R.color.qlColorBlueBg
                        else R.color.qlColorSecondText
                    )
                )
                updateSureBg()
            }
        })
        et_vervify.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateSureBg()
            }
        })
        tvAreaCode.setOnClickListener { dialog.showDialog() }
        tv_get.setOnClickListener {
            if (!isGetVerifyRunning) {
                showLoading()
                val phone = et_tel.text.toString()
                var data: MutableMap<String, String> = HashMap()
                data.put("Protocol", "2")
                // Sent as area code, hyphen and digits, for example "+852-" followed by the eight
                // typed digits; the confirm request builds tel the same way.
                data.put("tel", telDatas[mLastSelectedPosition].subName + "-" + phone)
                data.put("account", account)
                val json = Gson().toJson(data)
                OkhttpManager.getInstance().postJson(StrKey.BASEURL, json,
                    { data ->
                    dismissLoading()
                        var response = Gson().fromJson(data, HttpCommonBean::class.java)
                        // Status "1" means the request failed and its msg is shown; any other
                        // status starts the countdown for response.time seconds.
                        if (response.Status.equals("1")) {
                            popupHint?.updateInfo(R.mipmap.error_icon, response.msg, ll_root)
                        } else {
                            startCountTimer(response.time.toLong())
                        }
                    }, { e ->
                    dismissLoading()
                        e.message?.let {
                            popupHint?.updateInfo(R.mipmap.error_icon, it, ll_root)
                        }
                    })
            }
        }
        // setOnClickListener makes a view clickable, so the button is reset here until a
        // full-length number is typed.
        tv_get.isClickable = false
        tv_sure.setOnClickListener {
            // tv_sure's own clickability only needs both fields to be non-empty; this gate adds
            // the full-length phone check carried by tv_get.
            if (!tv_get.isClickable) return@setOnClickListener
            val phone = et_tel.text.toString()
            val tel = telDatas[mLastSelectedPosition].subName + "-" + phone
            var data: MutableMap<String, String> = HashMap()
            data.put("Protocol", "3")
            data.put("account", account)
            data.put("checkID", CommonUtils.getIMEINew(mContext))
            data.put("IdentifyingCode", et_vervify.text.toString())
            data.put("phoneType", Build.MANUFACTURER + " " + Build.MODEL)
            data.put("tel", tel)
            val json = Gson().toJson(data)
            showLoading()
            OkhttpManager.getInstance().postJson(StrKey.BASEURL, json,
            { data ->
                dismissLoading()
                var response = Gson().fromJson(data, HttpCommonBean::class.java)
                if (response.Status.equals("0")) {
                    // The stored entry keeps the tel string exactly as it was sent and takes
                    // userName from the response.
                    val accountInfo = AccountInfo("示例证券", account, tel, response.userName)
                    AccountManager.instance.addAccount(accountInfo)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    popupHint?.updateInfo(R.mipmap.error_icon, response.msg, ll_root)
                }
            }, { e ->
                dismissLoading()
                e.message?.let {
                    popupHint?.updateInfo(R.mipmap.error_icon, it, ll_root)
                }
            })
        }
        tv_sure.isClickable = false
    }

    // Enables tv_sure as soon as both fields hold any text; phone length is not checked here.
    private fun updateSureBg() {
        val verify = et_vervify.text.toString()
        val phone = et_tel.text.toString()
        val enable = !(verify.isEmpty() || phone.isEmpty())
        tv_sure.isClickable = enable
        tv_sure.setBackgroundResource(if (enable) R.drawable.bg_blue_selector_radius6 else R.drawable.bg_gray_normal_radius6)
    }

    private fun initTelDatas() {
        telDatas.add(FiledMenu("中国", "+86", true, 0))
        telDatas.add(FiledMenu("中国香港", "+852", false, 1))
    }

    fun startCountTimer(time: Long) {
        isGetVerifyRunning = true
        // Runs one second longer than time so the first tick shows the full count: for time 60 the
        // timer lasts 61000 ms, the first onTick sees about 61000, ceil gives 61 and the label
        // reads 60s.
        timer = object : CountDownTimer((time+1) * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val ceil = Math.ceil(millisUntilFinished.toDouble() / 1000).toInt()
                tv_get.text = (ceil - 1).toString() + "s"
                tv_get.setTextColor(mContext.resources.getColor(R.color.qlColorSecondText))
            }

            override fun onFinish() {
                tv_get.text = "获取验证码"
                isGetVerifyRunning = false
                // tv_get.isClickable still follows the phone field, so the label turns blue again
                // only if a full-length number is present.
                val clickable = tv_get.isClickable
                tv_get.setTextColor(mContext.resources.getColor(if (clickable) R.color.qlColorBlueBg else R.color.qlColorSecondText))
            }
        }
        timer!!.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so they don't update the views of a destroyed activity.
        timer?.cancel()
    }
}
