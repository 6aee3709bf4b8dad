/*
 * Account details; companyName and userName can be changed, while account and telPhone are fixed.
 */
package com.obnonia.token.bean

data class AccountInfo(
    var companyName: String,
    val account: String,
    val telPhone: String,
    var userName: String
)
