/*
 * Activity that binds an account to a phone number checked by SMS code, sending JSON to one
 * endpoint through OkhttpManager with a numeric Protocol field per request. initData wires the
 * views, then the Protocol 6 request fills phoneList and areaList from the reply, sorts the area
 * entries and picks an area code from the first phone number. Choosing a phone or an area in
 * PhoneNumDialog updates the shown number, the area code text and the isChecked flags of those
 * shared lists. Getting a code (Protocol 2) starts a countdown that blocks repeat requests, and
 * confirming (Protocol 3) stores an AccountInfo and returns RESULT_OK.
 */
package com.obnonia.token.activity

import android.app.Activity
import android.os.Build
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.WindowManager

import com.google.gson.Gson
import com.obnonia.token.R
import com.obnonia.token.bean.AccountInfo
import com.obnonia.token.bean.HttpCommonBean
import com.obnonia.token.bean.PhoneNumBean
import com.obnonia.token.constant.StrKey
import com.obnonia.token.dialog.PhoneNumDialog
import com.obnonia.token.http.OkhttpManager
import com.obnonia.token.interfaces.CheckPhoneListener
import com.obnonia.token.popwindow.HintPopupWindow
import com.obnonia.token.utils.AccountManager
import com.obnonia.token.utils.CommonUtils

import kotlinx.android.synthetic.main.activity_add_secode_new.*

import org.json.JSONObject

class AddSecodeNewActivity : BaseActivity() {
    /**
     * Account id from the launching intent's "account" extra, set in initData and sent with every
     * request, so nothing may read it before initData runs.
     */
    internal lateinit var account: String
    /**
     * Reassigned each time a list is shown; the phone picker and the area picker share this one
     * field.
     */
    private lateinit var phoneDialog: PhoneNumDialog
    /**
     * Phone numbers from the Protocol 6 reply in server order; entry 0 starts checked.
     */
    private val phoneList = arrayListOf<PhoneNumBean>()
    /**
     * Area entries shaped like "HK + 852"; setAreaCode and the area picker leave exactly one of
     * them checked.
     */
    private val areaList = arrayListOf<PhoneNumBean>()
    /**
     * True from startCountTimer until the countdown's onFinish; while set, taps on the get-code
     * button send nothing.
     */
    private var isGetVerifyRunning = false
    /**
     * Kept so onDestroy can cancel a countdown that is still running.
     */
    private var timer: CountDownTimer? = null
    internal var popupHint: HintPopupWindow? = null

    override fun getLayoutId() = R.layout.activity_add_secode_new

    override fun initData() {
        popupHint = HintPopupWindow(mContext)
        iv_back.setOnClickListener { finish() }
        account = intent.getStringExtra("account").toString()

        tv_title.text = "添加账号"

        //手机号输入框监听
        tv_phoneNum.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The get-code button is usable only while a phone number is typed, its color
                // follows that state, and the confirm button is re-evaluated as well.
                tv_getCheckNum.isClickable = !TextUtils.isEmpty(s.toString())
                tv_getCheckNum.setTextColor(
                    mContext.resources.getColor(
                        if (tv_getCheckNum.isClickable)
                            R.color.qlColorBlueBg
                        else
                            R.color.qlColorSecondText
                    )
                )

                updateSureBg()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        //短信码输入框监听
        et_vervify.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateSureBg()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        //获取验证码
        tv_getCheckNum.setOnClickListener {
            if (!isGetVerifyRunning) {
                showLoading()
                val phoneNumber = tv_phoneNum.text.toString()

                val map = hashMapOf<String, String>()
                map["Protocol"] = "2"
                // tel joins the shown area code and the number with a dash, e.g. "+852" and
                // "91234567" give "+852-91234567"; the Protocol 3 request builds it the same way.
                map["tel"] = tvAreaCode.text.toString() + "-" + phoneNumber
                map["account"] = account
                val json = Gson().toJson(map)
                OkhttpManager.getInstance()
                    .postJson(StrKey.BASEURL, json, {
                        dismissLoading()
                        val response = Gson().fromJson(it, HttpCommonBean::class.java)

                        // In this reply Status "1" shows msg as an error; any other value starts
                        // the countdown from the time field, which startCountTimer treats as
                        // seconds.
                        if (response.Status == "1") {
                            popupHint?.updateInfo(R.mipmap.error_icon,response.msg,ll_root)
                        } else {
                            // 开始倒计时
                            startCountTimer(response.time.toLong())
                        }

                    }, {
                        dismissLoading()
                        // On a network failure the exception message is shown; with a null message
                        // nothing is shown, though loading is still dismissed.
                        it.message?.let {
                            popupHint?.updateInfo(R.mipmap.error_icon,it,ll_root)
                        }
                    })

            }
        }
        // setOnClickListener makes a view clickable, so the button is reset to unclickable here
        // until a phone number is entered.
        tv_getCheckNum.isClickable = false

        //立即添加
        tv_sure.setOnClickListener {
            // Gates on the get-code button's state, which the phone watcher sets from whether a
            // number is present.
            if (!tv_getCheckNum.isClickable)
                return@setOnClickListener
            //远程交易加账户
            val phoneNumber = tv_phoneNum.text.toString()
            //区号和手机号拼接成tel
            val tel = tvAreaCode.text.toString() + "-" + phoneNumber
            val map = hashMapOf<String, String>()
            map["Protocol"] = "3"
            map["account"] = account
            // checkID and phoneType describe this device to the server alongside the SMS code the
            // user typed.
            map["checkID"] = CommonUtils.getIMEINew(mContext)
            map["IdentifyingCode"] = et_vervify.text.toString()
            map["phoneType"] = "${Build.MANUFACTURER} ${Build.MODEL}"
            map["tel"] = tel
            val json = Gson().toJson(map)
            showLoading()
            OkhttpManager.getInstance()
                .postJson(StrKey.BASEURL, json, {
                    dismissLoading()
                    val response = Gson().fromJson(it, HttpCommonBean::class.java)
                    //判断结果
                    if (response.Status == "0") {
                        val accountInfo = AccountInfo("示例证券交易账户", account, tel, response.userName)
                        AccountManager.instance.addAccount(accountInfo)
                        setResult(Activity.RESULT_OK)
                        finish()

                    } else {
                        popupHint?.updateInfo(R.mipmap.error_icon,response.msg,ll_root)
                    }

                }, {
                    dismissLoading()
                    it.message?.let {
                        popupHint?.updateInfo(R.mipmap.error_icon,it,ll_root)
                    }
                })


        }
        // Reset after setOnClickListener for the same reason as the get-code button; updateSureBg
        // enables it once both fields have text.
        tv_sure.isClickable = false

        //获取号码列表
        getPhoneNumAndAreaCode()

        //换绑
        iv_change.setOnClickListener {
            showPhonePop()
        }

        //点击区号
        llChangeArea.setOnClickListener {
            showAreaCodePop()
        }

    }

    /**
     * 获取手机号码和区号列表
     */
    private fun getPhoneNumAndAreaCode() {
        val map = hashMapOf<String, String>()
        map["Protocol"] = "6"
        map["account"] = account
        val json = Gson().toJson(map)
        OkhttpManager.getInstance()
            .postJson(StrKey.BASEURL, json, {
                dismissLoading()
                // Phone numbers arrive under numbered keys, mobile_0 up to mobile_(mobileTotal-1),
                // read one by one below.
                val obj = JSONObject(it)
                if (obj.getInt("Status") == 0) {
                    val strAreaCode = obj.getString("areaList")
                    val userCountry = obj.getString("userCountry")
                    val userAreacode = obj.getString("userAreacode")
                    if (!TextUtils.isEmpty(strAreaCode)) {
                        // The string holds semicolon-separated country,code pairs, e.g.
                        // "HK,852;CHN,86" gives "HK + 852" and "CHN + 86"; empty segments are
                        // skipped, and each other segment must contain a comma since itemArr[1] is
                        // read.
                        val areaArr = strAreaCode.split(";")
                        for (item in 0..areaArr.size - 1) {
                            if (!TextUtils.isEmpty(areaArr[item])) {
                                val itemArr = areaArr[item].split(",")
                                // An entry starts checked when both its country and its code equal
                                // the user's values from the reply.
                                val isChecked =
                                        TextUtils.equals(userCountry, itemArr[0]) && TextUtils.equals(userAreacode, itemArr[1])
                                val phoneNumBean = PhoneNumBean(itemArr[0] + " + " + itemArr[1], isChecked)
                                areaList.add(phoneNumBean)
                            }
                        }
                        // The text after '+' in the selected entry becomes the shown area code,
                        // e.g. "HK + 852" gives "+852". If several match, the last one wins.
                        if (areaList.isNotEmpty()) {
                            for (bean in areaList) {
                                if(bean.isChecked){
                                    val index = bean.phoneStr.indexOf("+")
                                    tvAreaCode.text = bean.phoneStr.substring(index).replace(" ","")

                                }
                            }
                        }
                    }

                    //电话号码
                    val mobileTotal = obj.getInt("mobileTotal")

                    // With mobileTotal 0 the phone field and phoneList stay empty, and sortArea
                    // and setAreaCode are skipped, leaving the area code chosen from userCountry.
                    if (mobileTotal != 0) {
                        val mobile_0 = obj.getString("mobile_0")
                        tv_phoneNum.setText(mobile_0)

                        if (mobileTotal > 0) {
                            for (item in 0..mobileTotal - 1) {
                                val phoneStr = obj.getString("mobile_$item")
                                val isChecked = item == 0
                                val phoneNumBean = PhoneNumBean(phoneStr, isChecked)
                                phoneList.add(phoneNumBean)
                            }
                        }
                        // sortArea runs after phoneList is filled because its CHN rule depends on
                        // phone lengths; setAreaCode then replaces the server's area choice with
                        // one derived from mobile_0.
                        sortArea()
                        setAreaCode(mobile_0)
                    }

                } else {
                    // Any non-zero Status shows a fixed error text rather than a server message.
                    popupHint?.updateInfo(R.mipmap.error_icon,"请求出错",ll_root)
                }

            }, {
                dismissLoading()
                it.message?.let {
                    popupHint?.updateInfo(R.mipmap.error_icon,it,ll_root)
                }
            })
    }

    /**
     * 给区号排序
     */
    private fun sortArea(){
        // Both lists must be filled; with no phone numbers the area list keeps server order.
        if(!phoneList.isNullOrEmpty()&&!areaList.isNullOrEmpty()){
            if(areaList.size>1){
                // First pass sorts by the text before '+', e.g. "CHN " before "HK ", so entries
                // outside the priority list end up alphabetical.
                areaList.sortBy {
                    it.phoneStr.split("+")[0]
                }

            }
            // CHN joins the front group only when some number is longer than 8 characters, the
            // same length test setAreaCode uses.
            val order = if(hasPhoneLength8()){
                listOf("CHN","HK","MAC","TW")
            }else{
                listOf("HK","MAC","TW")
            }

            // sortWith is stable, so this pass moves listed codes to the front in list order and
            // keeps the alphabetical order among the rest; without long numbers, CHN, HK, US
            // becomes HK, CHN, US.
            areaList.sortWith { o1, o2 ->

                var index1 = -1
                var index2 = -1
                order.forEachIndexed { index, code ->
                    if(o1.phoneStr.split("+")[0].replace(" ","") == code){
                        index1 = index
                        // This return ends only the current lambda call, not the loop; the codes
                        // in order are distinct, so at most one index matches.
                        return@forEachIndexed
                    }
                }
                order.forEachIndexed { index, code ->
                    if(o2.phoneStr.split("+")[0].replace(" ","") == code){
                        index2 = index
                        return@forEachIndexed
                    }
                }

                when{
                    // Listed before unlisted, two listed ones by their position in order, two
                    // unlisted ones equal.
                    index1 != -1 && index2 == -1 -> -1
                    index1 == -1 && index2 != -1 -> 1
                    index1 != -1 && index2 != -1 -> index1 - index2
                    else -> 0
                }


            }
        }
    }

    /**
     * 是否存在长度大于8的手机号
     */
    private fun hasPhoneLength8():Boolean{
        return phoneList.any {
            // Length is of the stored string, e.g. an 11-digit number counts as long and an
            // 8-digit one does not.
            it.phoneStr.length > 8
        }
    }

    /**
     * 弹出手机号码
     */
    private fun showPhonePop() {
        // Nothing to choose from when the Protocol 6 reply had no numbers or has not arrived.
        if (phoneList.isEmpty()) {
            return
        }
        phoneDialog = PhoneNumDialog(mContext, phoneList)
        phoneDialog.show()
        //修改窗口大小
        phoneDialog.window!!.let {
            it.decorView.setPadding(0, 0, 0, 0)
            val lp = it.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = lp
        }
        phoneDialog.setNewPhone(object : CheckPhoneListener {
            override fun checkPhone(position: Int) {
                // position indexes phoneList; the chosen number fills the input, which fires its
                // text watcher, only that entry stays checked, and the area code is then picked
                // from its length.
                tv_phoneNum.setText(phoneList[position].phoneStr)
                var index = 0
                for (bean in phoneList) {
                    bean.isChecked = index++ == position
                }
                setAreaCode(phoneList[position].phoneStr)
            }
        })
    }

    /**
     * 设置区号
     */
    private fun setAreaCode(phone:String){
        // Over 8 characters maps to CHN, otherwise HK, e.g. "13800138000" (11) picks CHN and
        // "91234567" (8) picks HK. The fixed text stays only if that entry is missing; when found,
        // its code replaces the text and it becomes the only checked entry.
        if(phone.length > 8) { //大陆
            tvAreaCode.text = "+86"
            for(index in 0..areaList.size-1){
                if(areaList[index].phoneStr.split("+")[0].replace(" ","")=="CHN"){
                    val indexPhone = areaList[index].phoneStr.indexOf("+")

                    val areaCode = areaList[index].phoneStr.substring(indexPhone).replace(" ","")

                    tvAreaCode.text = areaCode

                    var indexSelect = 0

                    for (bean in areaList) {
                        bean.isChecked = indexSelect++ == index
                    }

                    break
                }
            }

        }else{  //其他地区
            tvAreaCode.text = "+852"

            for (index in 0..areaList.size-1){
                if(areaList[index].phoneStr.split("+")[0].replace(" ","") == "HK"){

                    val indexPhone = areaList[index].phoneStr.indexOf("+")

                    val areaCode = areaList[index].phoneStr.substring(indexPhone).replace(" ","")

                    tvAreaCode.text = areaCode

                    var indexSelect = 0

                    for (bean in areaList) {
                        bean.isChecked = indexSelect++ == index
                    }

                    break
                }
            }
        }
    }

    /**
     * 弹出区号列表
     */
    private fun showAreaCodePop() {
        if (areaList.isEmpty()) {
            return
        }
        // Same picker as for phones, but a choice here changes only the area code, never the phone
        // number.
        phoneDialog = PhoneNumDialog(mContext, areaList)
        phoneDialog.show()
        //修改窗口大小
        phoneDialog.window!!.let {
            it.decorView.setPadding(0, 0, 0, 0)
            val lp = it.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = lp
        }
        phoneDialog.setNewPhone(object : CheckPhoneListener {
            override fun checkPhone(position: Int) {
                val indexPhone = areaList[position].phoneStr.indexOf("+")

                val areaCode = areaList[position].phoneStr.substring(indexPhone).replace(" ","")
                tvAreaCode.text = areaCode
                var index = 0
                for (bean in areaList) {
                    bean.isChecked = index++ == position
                }
            }
        })
    }

    //区分短信码和电话号码输入情况，改变按钮背景
    private fun updateSureBg() {
        val verifyStr = et_vervify.text.toString()
        val phoneStr = tv_phoneNum.text.toString()
        // Confirm is enabled only when both the code and the phone number are non-empty, and its
        // background follows.
        val isClickable = verifyStr.isNotEmpty() && phoneStr.isNotEmpty()
        tv_sure.isClickable = isClickable
        tv_sure.setBackgroundResource(if (isClickable) R.drawable.bg_blue_selector_radius6 else R.drawable.bg_gray_normal_radius6)
    }

    //获取验证码倒计时
    internal fun startCountTimer(time: Long) {
        isGetVerifyRunning = true
        // One extra second makes the first tick show the full time: with time 60 the first tick
        // sees about 61000 ms, ceil gives 61 and the label reads "60s".
        timer = object : CountDownTimer((time + 1) * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val second = Math.ceil(millisUntilFinished / 1000.0).toInt()
                tv_getCheckNum.text = "${second - 1}s"
                tv_getCheckNum.setTextColor(
                    mContext.resources.getColor(
                        R.color.qlColorSecondText
                    )
                )
            }

            override fun onFinish() {
                tv_getCheckNum.text = "获取验证码"
                // Clearing the flag allows a new request; the color again follows whether a phone
                // number is present.
                isGetVerifyRunning = false
                tv_getCheckNum.setTextColor(
                    mContext.resources.getColor(
                        if (tv_getCheckNum.isClickable)
                            R.color.qlColorBlueBg
                        else
                            R.color.qlColorSecondText
                    )
                )
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running countdown so its callbacks do not update views of a destroyed activity.
        timer?.cancel()
    }

}
