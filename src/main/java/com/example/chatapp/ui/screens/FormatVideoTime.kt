package com.example.chatapp.ui.screens

/** 视频进度时间：毫秒 → "分:秒"，如 75000 → "01:15" */
fun formatVideoTime(ms: Long): String {
    val totalSeconds = ms / 1000
    return "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
