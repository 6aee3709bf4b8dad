/*
 * Read-only token data; all six fields, times and days included, are strings.
 */
package com.obnonia.token.bean

data class TokenNetBean(
    val times: String,
    val alltimes: String,
    val days: String,
    val Status: String,
    val TokenCode: String,
    val account: String
)
