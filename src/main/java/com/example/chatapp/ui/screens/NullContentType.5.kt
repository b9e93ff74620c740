package com.example.chatapp.ui.screens

// Default content type for lazy list items: every item has no content type.
val NullContentType = { _: Any? -> null }
