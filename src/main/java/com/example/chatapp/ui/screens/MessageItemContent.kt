/*
 * Renders one row of a group chat's lazy message list. It takes the message at the given index and
 * may draw a time separator above it. It resolves the sender's display name from friend remarks
 * and gives GroupMessageItem one callback object for each user action. Every callback is built
 * from the screen-wide MutableState holders, coroutine scope, repository and context held here, so
 * a click writes to the same state the rest of the screen reads.
 */
package com.example.chatapp.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.QuoteMessage
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository

import kotlinx.coroutines.CoroutineScope

/**
 * All state arrives as MutableState holders rather than plain values, so callbacks created once
 * still see current values when they are invoked.
 */
internal class MessageItemContent(
    private val items: List<Message>,
    private val messages: MutableState<List<Message>>,
    private val onForward: (String) -> Unit,
    private val onFriendDetail: (User, String) -> Unit,
    private val onGroupCardClick: (String) -> Unit,
    private val onPostDetail: (String) -> Unit,
    private val friendRemarks: MutableState<Map<String, String>>,
    private val selectedMessages: MutableState<Set<String>>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>,
    private val burnedPreviewMessage: MutableState<Message?>,
    private val previewMessage: MutableState<Message?>,
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val group: GroupChat,
    private val quoteMessage: MutableState<QuoteMessage?>,
    private val inputText: MutableState<String>,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val suppressKeyboardHide: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items, otherwise this lookup
        // throws.
        val msg = items[index]
        // The previous message is looked up in the shared messages state, not in items. getOrNull
        // gives null for index 0 instead of throwing.
        val prevMsg = messages.value.getOrNull(index - 1)
        val showTime = shouldShowGroupTime(msg, prevMsg)

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (showTime) {
                GroupTimeSeparator(msg.sendTime)
            }

            // A remark keyed by sender id overrides the sender's own name. For example, with
            // remarks {"u1": "Mom"}, a message from u1 shows "Mom", and any other sender falls
            // back to senderName.
            val displaySenderName = friendRemarks.value[msg.senderId] ?: msg.senderName
            // These values are read during composition, so toggling selection or multi-select mode
            // recomposes this row.
            val isSelected = selectedMessages.value.contains(msg.id)
            val isMultiSelect = isMultiSelectMode.value

            // Callbacks without remember are rebuilt on every recomposition, so they always
            // capture the current msg, scope and repository.
            val onBurnPreview = GroupBurnPreviewCallback(scope, burnPreviewMessage, burnCountdown)
            // An unkeyed remember keeps one instance for this item's lifetime. That works here
            // because the instance captures only state holders, never a snapshot of their values.
            val onBurnedPreview = remember { BurnedPreviewSetter(burnedPreviewMessage) }
            val onPreview = remember { PreviewMessageSetter(previewMessage) }
            val onVoiceClick = VoiceUrlHandler(scope, localRepo)
            val onCopy = CopyMessageAction(context, msg)
            // Rebuilt whenever either the forward callback or the message object changes, so a
            // forward never acts on a stale message.
            val onForwardMsg = remember(onForward, msg) { ForwardMessageAction(onForward, msg) }
            val onRecallMsg = GroupRecallMessageAction(scope, msg, context, localRepo, group)
            // Keyed by msg so that, when the row shows a different or updated message, the
            // selection actions target its id.
            val onSelect = remember(msg) { EnterMultiSelectAction(msg, isMultiSelectMode, selectedMessages) }
            val onQuote = remember(msg) { GroupQuoteMessageAction(msg, friendRemarks, quoteMessage) }
            val onDeleteMsg = GroupMessageDeleteLauncher(scope, msg, group, localRepo, context)
            val onSetInput = remember { GroupInputTextUpdater(inputText) }
            // The retry receives the list state, the loading flags and the shared messages, so a
            // retried upload can update the whole list.
            val onRetryUpload = GroupFailedMessageRetry(context, group, scope, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
            val onDeleteFailed = GroupFailedMessageDelete(group)
            val onSelectMsg = remember(msg) { GroupMessageSelectionToggle(msg, selectedMessages) }

            GroupMessageItem(
                message = msg,
                senderName = displaySenderName,
                onBurnImageClick = onBurnPreview,
                onBurnedImageClick = onBurnedPreview,
                onMediaClick = onPreview,
                onOpenMenu = onVoiceClick,
                onCopy = onCopy,
                onForward = onForwardMsg,
                onRecall = onRecallMsg,
                onMultiSelect = onSelect,
                onQuote = onQuote,
                onDelete = onDeleteMsg,
                onEditRecalled = onSetInput,
                onRetryUpload = onRetryUpload,
                onDeleteMessage = onDeleteFailed,
                isSelected = isSelected,
                isMultiSelectMode = isMultiSelect,
                onSelectToggle = onSelectMsg,
                onFriendDetail = onFriendDetail,
                onGroupCardClick = onGroupCardClick,
                onPostDetail = onPostDetail
            )
        }
    }
}
