package com.example.chatapp.ui.components

/** 列表条目的默认内容类型：始终为 null。 */
fun ShareDialogItemKey(item: Any?): Nothing? = null
