/*
 * Draws the top bar of a group chat screen and switches between two layouts on the shared
 * isMultiSelectMode flag. In normal mode it shows a back icon, the group's avatar, title and
 * member count, and a more icon, which hand off to onBack and onGroupDetail. In multi-select mode
 * it shows the selection count with select-all, forward and delete actions. These actions read and
 * write the selectedMessages and messages states that the caller passes in, so any screen reading
 * the same states recomposes. Deletion is passed to deleteSelectedMessages inside a coroutine on
 * the supplied scope.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds state and callbacks from the screen so the bar can be called like a composable lambda. The
 * MutableState fields are shared with the caller, not copied.
 */
class GroupMessageTopBarLambda(
    private val isMultiSelectMode: MutableState<Boolean>,
    private val onForwardMulti: (List<String>) -> Unit,
    private val selectedMessages: MutableState<Set<String>>,
    private val messages: MutableState<List<Message>>,
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val group: GroupChat,
    private val onBack: () -> Unit,
    private val onGroupDetail: () -> Unit
) {
    @Composable
    operator fun invoke() {
        if (isMultiSelectMode.value) {
            // 多选模式顶栏
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "取消",
                    modifier = Modifier.size(24.dp).clickable {
                        // Leaving multi-select also empties the selection, so a later session
                        // starts with a count of 0 and with forward and delete inactive.
                        isMultiSelectMode.value = false
                        selectedMessages.value = emptySet()
                    },
                    tint = Color.Unspecified
                )
                // The count updates as selectedMessages changes, and weight(1f) pushes the three
                // actions to the right edge.
                Text(
                    text = "${selectedMessages.value.size} 条已选",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).padding(start = 12.dp)
                )
                Text(
                    text = "全选",
                    fontSize = 14.sp,
                    color = androidx.compose.ui.graphics.Color(0xFF07C160),
                    modifier = Modifier.padding(end = 16.dp).clickable {
                        // Replaces the selection with every loaded message id, and equal ids
                        // collapse into one entry in the set. If messages is empty, the selection
                        // becomes empty and forward and delete stay inactive.
                        selectedMessages.value = messages.value.map { it.id }.toSet()
                    }
                )
                Text(
                    text = "转发",
                    fontSize = 14.sp,
                    color = if (selectedMessages.value.isNotEmpty()) androidx.compose.ui.graphics.Color(0xFF07C160) else androidx.compose.ui.graphics.Color(0xFFCCCCCC),
                    modifier = Modifier.padding(end = 16.dp).clickable {
                        // The click still registers when nothing is selected, but this guard
                        // matches the grey color and turns it into a no-op.
                        if (selectedMessages.value.isNotEmpty()) {
                            // The set becomes a list in the set's iteration order, and the handler
                            // receives a snapshot of the ids taken at click time.
                            onForwardMulti(selectedMessages.value.toList())
                        }
                    }
                )
                Text(
                    text = "删除",
                    fontSize = 14.sp,
                    color = if (selectedMessages.value.isNotEmpty()) androidx.compose.ui.graphics.Color(0xFFFF3B30) else androidx.compose.ui.graphics.Color(0xFFCCCCCC),
                    modifier = Modifier.clickable {
                        if (selectedMessages.value.isNotEmpty()) {
                            // The delete runs in a coroutine launched on scope, not inline in the
                            // click handler. The current states are passed so
                            // deleteSelectedMessages can update them.
                            scope.launch {
                                deleteSelectedMessages(
                                    localRepo,
                                    context,
                                    selectedMessages,
                                    group,
                                    messages,
                                    isMultiSelectMode
                                )
                            }
                        }
                    }
                )
            }
        } else {
            // 普通顶栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp)
                        .clickable { onBack() }
                        .align(Alignment.CenterStart),
                    tint = Color.Unspecified
                )
                // The 40dp horizontal padding keeps the centered title row clear of the 24dp icons
                // aligned at each edge of the Box.
                Row(
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null or blank avatar skips both the avatar and its spacer, so the title
                    // starts at the row's left edge.
                    if (!group.avatar.isNullOrBlank()) {
                        NetworkAvatar(
                            avatarUrl = group.avatar!!,
                            name = group.name,
                            size = 32
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    // A non-empty remark takes priority over the name. For example, a remark of ""
                    // with a name of "Team" shows "Team". A remark made only of spaces is still
                    // used, because only emptiness is checked.
                    val title = if (group.remark.isNotEmpty()) group.remark else group.name
                    // weight(1f) with a single line and ellipsis lets a long title shrink while
                    // the member count beside it stays fully visible.
                    Text(
                        text = title,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        text = "(${group.memberCount}人)",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Opening group details happens only in normal mode, because the multi-select
                // layout has no icon for it.
                Icon(
                    painter = painterResource(R.drawable.ic_more),
                    contentDescription = "更多",
                    modifier = Modifier.size(24.dp)
                        .clickable { onGroupDetail() }
                        .align(Alignment.CenterEnd),
                    tint = Color.Unspecified
                )
            }
        }
    }
}
