/*
 * Shows a row with a reject button and an accept button for one friend request, and sends the
 * chosen action to UserRepository. Both buttons read and write the same caller-owned processing
 * flag, so a tap on either one disables both. Each tap sets the flag first and then launches a
 * coroutine on the given scope. On success it shows a toast and calls the matching callback,
 * leaving the flag set. On error it shows the error message and clears the flag.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendRequestDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * processing is passed in rather than held here, so the caller owns the busy state and can observe
 * it or reset it. The same flag guards both buttons.
 */
@Composable
internal fun FriendRequestActionButtons(
    processing: MutableState<Boolean>,
    scope: CoroutineScope,
    request: FriendRequestDTO,
    context: Context,
    onReject: () -> Unit,
    onAccept: () -> Unit
) {
    // Property delegation routes reads and writes through processing.value, so any change
    // recomposes both buttons.
    var isProcessing by processing

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 拒绝按钮（浅灰色背景）
        Button(
            onClick = {
                if (!isProcessing) {
                    // The flag is set before the coroutine starts, and the check just above it
                    // rejects a tap that lands before recomposition applies enabled = false.
                    isProcessing = true
                    scope.launch {
                        when (val result = UserRepository.rejectFriendRequest(request.id)) {
                            is Result.Success -> {
                                Toast.makeText(context, "已拒绝", Toast.LENGTH_SHORT).show()
                                // The flag stays true on success, so both buttons remain disabled
                                // unless onReject or the caller clears it.
                                onReject()
                            }
                            is Result.Error -> {
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                // Clearing the flag on error re-enables both buttons so the user
                                // can try again.
                                isProcessing = false
                            }
                        }
                    }
                }
            },
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            enabled = !isProcessing,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF0F0F0) // 浅灰色
            )
        ) {
            Text("拒绝", fontSize = 15.sp)
        }

        Spacer(modifier = Modifier.width(12.dp))

        // 通过按钮（绿色背景，白色文字）
        Button(
            onClick = {
                if (!isProcessing) {
                    isProcessing = true
                    scope.launch {
                        // This follows the same flow as reject, using acceptFriendRequest and the
                        // onAccept callback.
                        when (val result = UserRepository.acceptFriendRequest(request.id)) {
                            is Result.Success -> {
                                Toast.makeText(context, "已通过", Toast.LENGTH_SHORT).show()
                                onAccept()
                            }
                            is Result.Error -> {
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                isProcessing = false
                            }
                        }
                    }
                }
            },
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            enabled = !isProcessing,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF07C160) // 绿色
            )
        ) {
            // Only this button swaps its label for a spinner. Because the flag is shared, the
            // spinner also appears while a reject call is running.
            if (isProcessing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text("通过", color = Color.White, fontSize = 15.sp)
            }
        }
    }
}
