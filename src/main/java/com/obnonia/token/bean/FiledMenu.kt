package com.obnonia.token.bean

//用于记录需要filed 的item
data class FiledMenu(
    val name: String,
    val subName: String,
    var isSelect: Boolean,
    val type: Int/*用来区分取值类型，是string还是boolean*/
)
