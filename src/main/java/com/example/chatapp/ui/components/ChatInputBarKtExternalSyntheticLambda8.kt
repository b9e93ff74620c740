/*
 * Stores a full argument set for restartChatInputBar as immutable fields. When invoked with a
 * Composer and an Int, it replays the call with exactly those values. The function-typed fields
 * use star projections, so their parameter and return types are not checked here.
 */
package com.example.chatapp.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import com.example.chatapp.data.QuoteMessage

// Recomposition callback that re-runs the chat input bar with its captured arguments.
class ChatInputBarKtExternalSyntheticLambda8(
    val text: String,
    val quoteMessage: QuoteMessage?,
    val onTextChange: Function1<*, *>,
    val onClearQuote: Function0<*>,
    val sendTextMessage: Function4<*, *, *, *, *>,
    val sendImageMessage: Function3<*, *, *, *>,
    val sendVoiceMessage: Function4<*, *, *, *, *>,
    val sendFileMessage: Function4<*, *, *, *, *>,
    val sendLocationMessage: Function3<*, *, *, *>,
    val listState: LazyListState,
    val chatId: String,
    val currentUserId: String,
    val onMentionSelected: Function1<*, *>,
    val onShowMembers: Function0<*>,
    val isGroup: Boolean,
    val onRefreshMessages: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {
    /**
     * The force argument is passed through as given. changed, changed1 and defaults are fixed when
     * the object is built, so every invocation reuses the same values.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return restartChatInputBar(text, quoteMessage, onTextChange, onClearQuote, sendTextMessage, sendImageMessage, sendVoiceMessage, sendFileMessage, sendLocationMessage, listState, chatId, currentUserId, onMentionSelected, onShowMembers, isGroup, onRefreshMessages, changed, changed1, defaults, composer, force)
    }
}
