/*
 * Holds per-category storage sizes and a total as Long values, each defaulting to zero.
 */
package com.example.chatapp.ui.screens

data class StorageStats(
    val totalSize: Long = 0L,
    val messageSize: Long = 0L,
    val imageSize: Long = 0L,
    val videoSize: Long = 0L,
    val voiceSize: Long = 0L,
    val stickerSize: Long = 0L,
    val cacheSize: Long = 0L
)
