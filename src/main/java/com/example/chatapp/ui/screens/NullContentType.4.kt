package com.example.chatapp.ui.screens

// 列表项默认的 contentType：任何条目都返回 null
object NullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
