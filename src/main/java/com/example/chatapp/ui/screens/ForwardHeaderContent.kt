/*
 * Renders the forward screen's header row: a label showing totalCount against a fixed limit of 9
 * on the left, and a send button pushed to the right edge. The button reads the shared snapshot
 * lists of chosen targets and messages plus the shared sending flag, so it recomposes whenever any
 * of them changes. A click sets sending to true, then launches forwardMessages in the supplied
 * scope and hands it the same state objects and callbacks.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.local.entity.LocalMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForwardHeaderContent(
    private val totalCount: Int,
    private val selectedTargets: SnapshotStateList<ForwardTarget>,
    private val validMessages: SnapshotStateList<LocalMessage>,
    private val sending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onForwardSuccess: (() -> Unit)?,
    private val onBack: () -> Unit,
    private val showMemberDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "好友/群 (${totalCount}/9)",
                color = Color(0xFF666666),
                fontSize = 14.sp
            )

            // The weighted spacer takes all free width, which pins the button to the right even
            // though the row uses Arrangement.Start.
            Spacer(modifier = Modifier.weight(1f))

            // Sending needs at least one target, at least one message and no send in flight; for
            // example, two targets, one message and sending false enable the button.
            val isSendEnabled = selectedTargets.isNotEmpty() && !sending.value && validMessages.isNotEmpty()
            Button(
                onClick = {
                    if (selectedTargets.isNotEmpty() && validMessages.isNotEmpty()) {
                        // This is set before launching so the button disables and swaps to the
                        // spinner at once, which blocks a second click before the coroutine
                        // starts; the click handler itself does not check sending.
                        sending.value = true
                        scope.launch {
                            // forwardMessages clears sending, toasts the outcome and navigates
                            // back.
                            forwardMessages(selectedTargets, validMessages, context, { onForwardSuccess?.invoke() }, onBack, showMemberDialog, sending)
                        }
                    }
                },
                modifier = Modifier.width(120.dp).height(40.dp),
                enabled = isSendEnabled,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFCCCCCC)
                )
            ) {
                // The spinner replaces the label for as long as sending stays true.
                if (sending.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("发送", fontSize = 14.sp)
                }
            }
        }
    }
}
