package com.obnonia.token.bean

/**
 * 用于发送登录验证码和转让令牌使用
 */
data class PhoneNumBean(val phoneStr: String, var isChecked: Boolean)
