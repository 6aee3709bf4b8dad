package com.obnonia.token.bean

/**
 * NeedUpdate is the only Int field, and property names keep their leading capitals.
 */
data class VersionBean (
    val NeedUpdate: Int,//是0的时候不更新
    val UpdateURL: String,//更新链接
    val UpdateInfo:String//更新内容
)
