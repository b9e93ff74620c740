package com.example.chatapp.ui.screens

import com.example.chatapp.ui.util.TimeFormat

/** 新朋友列表中的时间文本（今天 HH:mm、昨天、M/d 或 yyyy/M/d） */
internal fun formatMessageTime(time: String): String = TimeFormat.formatConversationTime(time)
