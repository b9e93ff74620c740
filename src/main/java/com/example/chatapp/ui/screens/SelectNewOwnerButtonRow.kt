/*
 * Draws a full-width button that transfers ownership of a group to the member whose id is in the
 * shared selection state. A click launches a coroutine on the supplied scope that calls
 * UserRepository.transferGroupOwner, while a submitting flag disables the button and switches its
 * label until the result arrives. Success shows a toast and passes the new owner id to the
 * callback; an error shows the message carried by the result.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectNewOwnerButtonRow(
    private val selectedIdState: MutableState<String?>,
    private val isSubmittingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val groupId: String,
    private val context: Context,
    private val onTransferSuccess: (String) -> Unit
) {
    @Composable
    fun Content() {
        // Reading the selection here makes this content recompose when it changes, so the button's
        // enabled state tracks it.
        val selectedId = selectedIdState.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The submitting flag is set to true before launch, so a second click that arrives
            // before the coroutine finishes is rejected by the check in onClick, while enabled
            // also greys the button out.
            Button(
                onClick = {
                    // Ignore clicks without a selection or while a transfer is running
                    val newOwnerId = selectedIdState.value ?: return@Button
                    if (isSubmittingState.value) return@Button

                    isSubmittingState.value = true
                    scope.launch {
                        // The flag is cleared in both the Success and Error branches, so the
                        // button becomes clickable again after a failure as well as after a
                        // transfer.
                        when (val result = UserRepository.transferGroupOwner(groupId, newOwnerId)) {
                            is Result.Success -> {
                                isSubmittingState.value = false
                                Toast.makeText(context, "群主已转让", Toast.LENGTH_SHORT).show()
                                // The callback receives the id captured at click time, not
                                // whatever the selection holds when the call returns.
                                onTransferSuccess(newOwnerId)
                            }

                            is Result.Error -> {
                                isSubmittingState.value = false
                                // The toast text is the message from the Error result, not a fixed
                                // string.
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = selectedId != null && !isSubmittingState.value,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFCCCCCC)
                )
            ) {
                // The label follows the same submitting flag that drives enabled.
                Text(
                    text = if (isSubmittingState.value) "转让中..." else "确定转让",
                    fontSize = 15.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
