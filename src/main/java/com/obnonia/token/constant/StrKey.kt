package com.obnonia.token.constant

class StrKey {
    //SharedPreferences 存储的key
    companion object StaticParams {
        /**
         * Base address for requests; kept here beside the storage keys. The system property
         * token.server points runs and tests elsewhere, such as at the stand-in in stubs/.
         */
        val BASEURL: String = System.getProperty("token.server") ?: "https://203.0.113.10:9012"

        const val PWD_STR = "pwd_str"//设置的密码串
        const val ACCOUNT = "account"//用户设置了密码之后保存默认的账户
        const val SETTING_PWD = "setting_pwd"//是否设置了密码
        const val FINGER_OPEN = "finger_open"//指纹功能是否打开
        const val FINGER_HINT = "finger_hint"//指纹提示
        /**
         * A stored idCard value is what marks the account as bound.
         */
        const val IDCARD = "idCard"// 保存idCard用于判断是否绑定帐号
    }

}
