package com.obnonia.token.bean

/**
 * 此类用于存储系统设置信息类
 */
data class SettingInfo(val name: String, val type: Int)
