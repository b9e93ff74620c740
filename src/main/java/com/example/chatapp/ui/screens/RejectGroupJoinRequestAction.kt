/*
 * Sends rejection of one group join request through the repository and reports the outcome with a
 * short toast. Success sets the shared status to "rejected" and then runs the callback; an error
 * shows only a toast and leaves the status as it was.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupJoinRequestDTO

// Rejects the join request, updates the shown status and clears the processing flag.
internal suspend fun rejectGroupJoinRequestAction(
    request: GroupJoinRequestDTO,
    context: Context,
    onProcessed: () -> Unit,
    currentStatus: MutableState<String>,
    processing: MutableState<Boolean>,
) {
    when (UserRepository.rejectGroupJoinRequest(request.id)) {
        is Result.Success -> {
            currentStatus.value = "rejected"
            Toast.makeText(context, "\u5df2\u62d2\u7edd", Toast.LENGTH_SHORT).show()
            // Runs after the status update, so the caller already sees "rejected" when notified.
            onProcessed()
        }
        is Result.Error -> {
            Toast.makeText(context, "\u64cd\u4f5c\u5931\u8d25", Toast.LENGTH_SHORT).show()
        }
    }
    // Cleared after either branch, so a spinner bound to this flag stops in both outcomes.
    processing.value = false
}
