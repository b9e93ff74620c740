/*
 * Renders one row of a lazy list whose entries are friend requests, group invitations or group
 * join requests. The constructor holds the list, the callbacks, a coroutine scope, a context and
 * the shared mutable items state. Each call to invoke picks one entry by index and maps that
 * variant's data onto the fields of NewFriendRecordItem. It wraps the view and processed callbacks
 * in action objects, and every processed action gets the same scope, context, itemsState and
 * onRequestProcessed.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for one entry of the new-friends list, followed by a 1dp spacer.
 */
internal class NewFriendItemContent(
    private val items: List<NewFriendItem>,
    private val onViewRequest: (NewFriendItem) -> Unit,
    private val onViewGroupInvitation: (NewFriendItem) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onRequestProcessed: () -> Unit,
    private val context: Context,
    private val itemsState: MutableState<List<NewFriendItem>>,
    private val onViewJoinRequest: (NewFriendItem) -> Unit
) {
    /**
     * The operator form lets an instance be called like a function as the item content. The index
     * must lie inside items, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // Reads from the list passed at construction, not from itemsState.value.
        val item = items[index]

        // Each branch fills the same row composable, differing in which fields supply name, avatar
        // and message, and in which actions are attached.
        when (item) {
            is NewFriendItem.Friend -> {
                val request = item
                NewFriendRecordItem(
                    name = request.data.sender_name,
                    avatar = request.data.sender_avatar,
                    message = request.data.message,
                    timestamp = request.data.request_time,
                    status = request.data.status,
                    isGroup = false,
                    onViewRequest = remember(item, onViewRequest) {
                        // Keyed on the item and the callback, so the same action object is reused
                        // across recompositions until either of them changes.
                        ViewRequestAction(item, onViewRequest)
                    },
                    onRequestProcessed = FriendRequestProcessedAction(
                        coroutineScope = coroutineScope,
                        item = item,
                        onRequestProcessed = onRequestProcessed,
                        context = context,
                        itemsState = itemsState
                    )
                )
            }
            is NewFriendItem.Group -> {
                val invitation = item
                // Group invitations show the group's name and avatar, and the message joins
                // inviter and text with a full-width colon: inviter "A" and message "hi" give
                // "A：hi".
                NewFriendRecordItem(
                    name = invitation.data.group_name,
                    avatar = invitation.data.group_avatar,
                    message = "${invitation.data.inviter_name}：${invitation.data.message}",
                    timestamp = invitation.data.request_time,
                    status = invitation.data.status,
                    isGroup = true,
                    onViewRequest = remember(item, onViewGroupInvitation) {
                        ViewGroupInvitationAction(item, onViewGroupInvitation)
                    },
                    onRequestProcessed = GroupRequestProcessedAction(
                        coroutineScope = coroutineScope,
                        item = item,
                        onRequestProcessed = onRequestProcessed,
                        context = context,
                        itemsState = itemsState
                    )
                )
            }
            is NewFriendItem.JoinRequest -> {
                val joinRequest = item
                // An empty applicant name is replaced by a fixed placeholder label, so the row
                // never shows a blank name.
                val applicantName = joinRequest.data.applicant_name.ifEmpty { "用户" }
                val applicantAvatar = joinRequest.data.applicant_avatar
                // The group name sits in corner brackets, and the colon plus text are appended
                // only when the message is non-empty. With group "G" and message "", the row shows
                // only the prefix ending in 「G」.
                val message =
                    "申请加入群聊「${joinRequest.data.group_name}」" +
                        if (joinRequest.data.message.isNotEmpty()) "：${joinRequest.data.message}"
                        else ""

                // Only this branch passes isRead. Its view action also receives the coroutine
                // scope, itemsState and onRequestProcessed.
                NewFriendRecordItem(
                    name = applicantName,
                    avatar = applicantAvatar,
                    message = message,
                    timestamp = joinRequest.data.request_time,
                    status = joinRequest.data.status,
                    isGroup = true,
                    onViewRequest = JoinRequestViewAction(
                        item = item,
                        coroutineScope = coroutineScope,
                        onRequestProcessed = onRequestProcessed,
                        onViewJoinRequest = onViewJoinRequest,
                        itemsState = itemsState
                    ),
                    onRequestProcessed = JoinRequestProcessedAction(
                        coroutineScope = coroutineScope,
                        item = item,
                        onRequestProcessed = onRequestProcessed,
                        context = context,
                        itemsState = itemsState
                    ),
                    isRead = joinRequest.data.is_read
                )
            }
        }
        // Added after every row whatever its variant, giving a 1dp gap between entries.
        Spacer(modifier = Modifier.height(1.dp))
    }
}
