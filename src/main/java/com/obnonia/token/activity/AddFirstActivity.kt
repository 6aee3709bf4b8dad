/*
 * Screen where the user enters an account and an ID-card number, checks them with the server and
 * then moves on to AddSecodeNewActivity. The confirm button turns active only once both fields
 * have text. If AccountManager already holds the account, a Protocol "4" query runs first. Its
 * Status and days values decide whether to go on to the Protocol "1" check or to show a hint that
 * the account is already bound. A later screen that returns RESULT_OK for request 90 closes this
 * one as well.
 */
package com.obnonia.token.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import com.google.gson.Gson
import com.obnonia.token.R
import com.obnonia.token.bean.HttpCommonBean
import com.obnonia.token.bean.TokenNetBean
import com.obnonia.token.constant.StrKey
import com.obnonia.token.http.OkhttpManager
import com.obnonia.token.popwindow.HintPopupWindow
import com.obnonia.token.utils.AccountManager
import com.obnonia.token.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_add_first.*
import org.jetbrains.anko.startActivityForResult

class AddFirstActivity : BaseActivity() {

    /**
     * Created once in initData and reused for every error hint, always anchored to ll_root.
     */
    var popupHint: HintPopupWindow?=null

    override fun initData() {
        popupHint= HintPopupWindow(mContext)

        iv_back.setOnClickListener { finish() }
        tv_title.text="添加账号"

        // Both watchers call updateBtnBg after each edit, so the button reflects the current state
        // of both fields.
        et_account.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                updateBtnBg()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        et_id_card.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                updateBtnBg()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        tv_sure.setOnClickListener {
            val account = et_account.text.toString()
            val idCardNo = et_id_card.text.toString()
            // The Protocol "1" body is built before branching because every path that continues
            // ends in checkAccountAndIdcard with this same JSON.
            var httpMap= HashMap<String,String>()
            httpMap.put("Protocol","1")
            httpMap.put("uid",idCardNo)
            httpMap.put("account",account)
            var toJson = Gson().toJson(httpMap)
            showLoading()
            // A non-null result means the account was saved before. Its stored phone number is
            // sent along with the device ID in the Protocol "4" query.
            val savedAccount = AccountManager.instance.isAccountContain(account)
            if(savedAccount!=null){//执行4 查询账号
                var params= HashMap<String,String>()
                params.put("Protocol","4")
                params.put("checkID",CommonUtils.getIMEINew(mContext))
                params.put("account",account)
                params.put("tel",savedAccount.telPhone)
                var json= Gson().toJson(params)
                OkhttpManager.getInstance().postJson(StrKey.BASEURL,
                        json,
                        onSuccess = {
                            if(it!=null){
                                var bean=Gson().fromJson(it,TokenNetBean::class.java)
                                // Status "1" goes straight on to verification. Status "0" goes on
                                // only when days is "0". Any other Status just hides the loading
                                // indicator.
                                if(bean.Status=="1"){
                                    //该账号已绑定,验证账号信息
                                    checkAccountAndIdcard(toJson,account,idCardNo)
                                }else if(bean.Status=="0"){
                                    //该存在但是已过期
                                    if(bean.days=="0"){
                                        checkAccountAndIdcard(toJson,account,idCardNo)
                                    }else{
                                        // Status "0" with any days value other than "0", for
                                        // example "3", is treated as still bound.
                                        dismissLoading()
                                        popupHint?.updateInfo(R.mipmap.error_icon,"该账号已绑定",ll_root)
                                    }
                                }else{
                                    dismissLoading()
                                }
                            }
                        }, onFailure = {
                    dismissLoading()
                })
            }else{
                checkAccountAndIdcard(toJson,account,idCardNo)
            }
        }

        // Starts unclickable. The text watchers enable it once both fields are non-empty.
        tv_sure.isClickable = false
    }

    /**
     * Posts the Protocol "1" JSON built in the click handler. A Status of "1" means the account
     * and ID pair was rejected. Any other Status opens the next screen with both values as extras.
     * On failure, the exception message, when present, is shown in the hint popup.
     */
    fun checkAccountAndIdcard(toJson: String?, account: String, idCardNo: String) {
        OkhttpManager.getInstance().postJson(StrKey.BASEURL,
                toJson,
                onSuccess = {
                    if (it != null) {
                        dismissLoading()
                        val bean = Gson().fromJson(it, HttpCommonBean::class.java)
                        if (bean.Status == "1") {
                            popupHint?.updateInfo(R.mipmap.error_icon, "账号或身份证有误", ll_root)
                        } else {
                            // Request code 90 must match the check in onActivityResult, or this
                            // screen stays open after the next one succeeds.
                            startActivityForResult<AddSecodeNewActivity>(90, "account" to account, "idCard" to idCardNo)
                        }
                    }
                }, onFailure = {
            dismissLoading()
            it.message?.let {
                popupHint?.updateInfo(R.mipmap.error_icon, it, ll_root)
            }
        })
    }

    private fun updateBtnBg() {
        val idCardNo = et_id_card.text.toString()
        val account = et_account.text.toString()
        // Lengths are not trimmed, so a field holding only a space still counts as filled.
        val flag=idCardNo.length>0&&account.length>0
        tv_sure.isClickable = flag
        tv_sure.setBackgroundResource(if(flag) R.drawable.bg_blue_selector_radius6 else R.drawable.bg_gray_normal_radius6)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_first
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, or a cancelled result, leave this screen open so the user can edit
        // and retry.
        if(requestCode==90&&resultCode== Activity.RESULT_OK){
            finish()
        }
    }
}
