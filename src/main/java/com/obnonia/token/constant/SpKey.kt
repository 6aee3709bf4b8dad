package com.obnonia.token.constant

/**
 * Keys shared with StrKey for PWD_STR, FINGER_OPEN and FINGER_HINT use identical strings, so both
 * objects read and write the same stored entries.
 */
class SpKey {
    //SharedPreferences 存储的key
    companion object StaticParams {
        const val PWD_STR = "pwd_str"//设置的密码串
        const val ACCOUNT_STR = "account_str"//用户账户
        const val FINGER_OPEN = "finger_open"//指纹功能是否打开
        const val FINGER_HINT = "finger_hint"//指纹提示
    }

}
