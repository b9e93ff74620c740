/*
 * Converts a picked image Uri into a local file with a ".jpg" suffix and passes it, with the
 * shared message list and the loading and last-message-id states, to copyImageToMessages on the IO
 * dispatcher; any exception ends in a short toast instead of propagating.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ====================== 1. 图片选择回调 ======================
class ImagePickerHandler(
    private val uri: Uri,
    private val context: Context,
    private val messages: SnapshotStateList<Message>,
    private val isLoadingState: MutableState<Boolean>,
    private val lastMessageIdState: MutableState<String?>
) {
    suspend operator fun invoke() {
        try {
            val file = uriToFile(context, uri, ".jpg")
            // When uriToFile returns null, the copy is skipped silently and no toast is shown.
            file?.let {
                withContext(Dispatchers.IO) {
                    copyImageToMessages(it, context, messages, isLoadingState, lastMessageIdState)
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "图片处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
