/*
 * Token list entry; account and tel are fixed, names are editable.
 */
package com.obnonia.token.bean

/**
 * 用于存储登陆后查看详情形式的信息，显示在列表里面的信息
 */
data class TokenBean(var companyName: String, val account: String, val tel: String, var userName: String) {
    /**
     * This field and the three below start null and are set after construction.
     */
    var available :String? = null
    var token: String? = null
    var totalTime: String? = null
    var remainTime: String? = null
}
