/*
 * Common response fields Status, msg, time and userName, all read-only strings.
 */
package com.obnonia.token.bean

data class HttpCommonBean(
    val Status: String,
    val msg: String,
    val time: String,
    val userName: String//这里就是用户名，而不是userId
)
