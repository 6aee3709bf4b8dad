package com.obnonia.token.interfaces

/**
 * 输入手机号错误的回掉
 */
interface CheckPhoneListener {
    /**
     * 输入手机号错误
     */
    fun checkPhone(position:Int)
}
