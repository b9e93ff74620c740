/*
 * Renders one chat message row in a lazy list. The class holds the screen's shared state holders,
 * repository, coroutine scope and navigation callbacks. Each invoke(index) reads the message at
 * that index, decides whether a time separator goes above it, and passes MessageItem action
 * objects built from those holders. Those actions write into the same MutableState instances the
 * whole screen reads, such as selection, previews, burn countdown, quote and input text, so an
 * action in one row changes state for every row.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.QuoteMessage
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list, called from the items block with the index. Every callback object
 * is rebuilt for the message at this index on each composition.
 */
internal class ChatDetailItemContent(
    private val items: List<Message>,
    private val messages: MutableState<List<Message>>,
    private val chat: Chat,
    private val onForward: (String) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val onFriendDetail: (User, String) -> Unit,
    private val onGroupDetail: (String) -> Unit,
    private val onPostDetail: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val selectedMessages: MutableState<Set<String>>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val previewMessage: MutableState<Message?>,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>,
    private val burnedPreviewMessage: MutableState<Message?>,
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val quoteMessage: MutableState<QuoteMessage?>,
    private val inputText: MutableState<String>,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val suppressKeyboardHide: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(index: Int) {
        // index must lie within items, or this lookup throws.
        val message = items[index]
        // The previous message is taken from messages.value, not from items. At index 0, getOrNull
        // returns null, so the first row has no predecessor to compare against.
        val shouldShowTime = shouldShowTime(message, messages.value.getOrNull(index - 1))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (shouldShowTime) {
                TimeSeparator(timestamp = message.sendTime)
            }
            // currentUserId is a fixed string literal here. isSelected and isInMultiSelectMode are
            // read from state during composition, so changing selectedMessages or
            // isMultiSelectMode recomposes this row.
            MessageItem(
                message = message, currentUserId = "我", chatName = chat.user.name,
                onImageClick = PreviewMessageSetter(previewMessage),
                onBurnImageClick = StartBurnViewAction(coroutineScope, burnPreviewMessage, burnCountdown),
                onBurnedImageClick = BurnedPreviewSetter(burnedPreviewMessage),
                onVoiceClick = VoiceUrlHandler(coroutineScope, localRepo),
                onCopy = CopyMessageAction(context, message),
                onForward = ForwardMessageAction(onForward, message),
                onRecall = RecallMessageAction(coroutineScope, message, context, localRepo, chat),
                onMultiSelect = EnterMultiSelectAction(message, isMultiSelectMode, selectedMessages),
                onQuote = QuoteMessageAction(message, keyboardController, quoteMessage),
                onDelete = DeleteMessageHandler(coroutineScope, message, chat, localRepo, context),
                onReEdit = SetInputText(inputText),
                onRetryUpload = RetryUploadHandler(
                    context, chat, coroutineScope, localRepo, listState,
                    isInitialLoad, isLoading, messages, suppressKeyboardHide
                ),
                onDeleteFailed = DeleteFailedMessageAction(chat),
                isSelected = selectedMessages.value.contains(message.id),
                isInMultiSelectMode = isMultiSelectMode.value,
                onToggleSelect = ToggleMessageSelectionAction(message, selectedMessages),
                onFriendClick = onFriendDetail,
                onGroupClick = onGroupDetail,
                onPostClick = onPostDetail,
                coroutineScope = coroutineScope
            )
        }
    }
}
