/*
 * Sends approval of one group join request through the repository and reports the outcome with a
 * short toast. Success sets the shared status to "approved" and then runs the callback; an error
 * shows only a toast and leaves the status as it was.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupJoinRequestDTO

// Approves the join request, updates the shown status and clears the processing flag.
internal suspend fun approveGroupJoinRequestAction(
    request: GroupJoinRequestDTO,
    context: Context,
    onProcessed: () -> Unit,
    currentStatus: MutableState<String>,
    processing: MutableState<Boolean>,
) {
    when (UserRepository.approveGroupJoinRequest(request.id)) {
        is Result.Success -> {
            currentStatus.value = "approved"
            Toast.makeText(context, "\u5df2\u540c\u610f", Toast.LENGTH_SHORT).show()
            // Runs after the status update, so the caller already sees "approved" when notified.
            onProcessed()
        }
        is Result.Error -> {
            Toast.makeText(context, "\u64cd\u4f5c\u5931\u8d25", Toast.LENGTH_SHORT).show()
        }
    }
    // Cleared after either branch, so a spinner bound to this flag stops in both outcomes.
    processing.value = false
}
