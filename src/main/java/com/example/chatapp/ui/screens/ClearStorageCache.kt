/*
 * Runs the data wipe on the IO dispatcher and then resets the dialog flags. It afterwards reports
 * the result by toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearStorageCache(
        context: Context,
        isClearing: MutableState<Boolean>,
        showClearDialog: MutableState<Boolean>,
        stats: MutableState<StorageStats>
) {
        val success =
                withContext(Dispatchers.IO) {
                        clearAllDataKeepConversations(context)
                }
        // Both flags reset whether or not the wipe succeeded, so the dialog closes either way.
        isClearing.value = false
        showClearDialog.value = false
        if (success) {
                // Default stats replace the old figures only on success.
                stats.value = StorageStats()
                Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show()
        } else {
                Toast.makeText(context, "清理失败，请检查网络连接", Toast.LENGTH_SHORT).show()
        }
}
