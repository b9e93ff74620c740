/*
 * Draws the confirmation card for wiping a group's locally stored chat messages. The caller's
 * showClearMsgDialog state decides whether the card is shown, and both buttons set it to false to
 * close it. The confirm button closes the card first and then launches clearLocalChatHistory on
 * the supplied coroutine scope, with the context and groupId given to the constructor. The class
 * only holds these dependencies; the UI itself is produced by calling the instance.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 清空本地消息对话框
 */
internal class GroupChatDetailSurfaceContent(
    private val showClearMsgDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: android.content.Context,
    private val groupId: String
) {
    /**
     * The invoke operator lets an instance be called like a composable function, for example
     * GroupChatDetailSurfaceContent(state, scope, context, id)() inside a dialog's content.
     */
    @Composable
    operator fun invoke() {
        androidx.compose.material3.Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 56 dp circle filled with the warning red at 10% alpha sits behind the same red
                // at full strength on the icon, which marks the action as destructive.
                androidx.compose.material3.Surface(
                    modifier = Modifier.size(56.dp),
                    shape = CircleShape,
                    color = Color(0xFFFF3B30).copy(alpha = 0.1f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // contentDescription is null, so accessibility services skip the icon and
                        // the title text below carries the meaning.
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = null,
                            tint = Color(0xFFFF3B30)
                        )
                    }
                }

                Text(
                    text = "清空消息",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 16.dp)
                )

                Text(
                    text = "确定要清空本群的所有本地聊天记录吗？",
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )

                // Both buttons use weight(1f), so they split the width left after the 12 dp gap
                // equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    androidx.compose.material3.Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                // Cancel only hides the card and leaves the messages untouched.
                                showClearMsgDialog.value = false
                            },
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFF5F5F5)
                    ) {
                        Text(
                            text = "取消",
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(vertical = 12.dp)
                        )
                    }

                    // The confirm button uses the same red as the icon to match the destructive
                    // action.
                    androidx.compose.material3.Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                // The card is hidden before the launch, so it closes at once
                                // instead of waiting for clearLocalChatHistory to finish.
                                showClearMsgDialog.value = false
                                // The work runs in the caller-provided scope because a click
                                // handler is not a coroutine.
                                scope.launch {
                                    clearLocalChatHistory(context, groupId)
                                }
                            },
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFFF3B30)
                    ) {
                        Text(
                            text = "清空",
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(vertical = 12.dp)
                        )
                    }
                }
            }
        }
    }
}
