/*
 * Holds each argument that ChatDetailScreen27Impl needs and replays them when invoked as a
 * (Composer, Int) function. This lets a composable call be kept as a value and run later with
 * whatever composer and changed value the runtime supplies.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.example.chatapp.data.Message
import kotlinx.coroutines.CoroutineScope

/**
 * The captured values never change after construction. Only the two invoke parameters differ
 * between runs.
 */
internal class ChatDetailScreenLambda27(
    private val message: Message,
    private val chatId: String,
    private val currentUserId: String,
    private val onReply: (Message) -> Unit,
    private val onEdit: (Message) -> Unit,
    private val onDelete: (Message) -> Unit,
    private val onCopy: (Message) -> Unit,
    private val onDismiss: () -> Unit,
    private val onForward: () -> Unit,
    private val onPin: () -> Unit,
    private val onReport: () -> Unit,
    private val onSelect: () -> Unit,
    private val onRetry: () -> Unit,
    private val onReact: (String) -> Unit,
    private val onSaveAttachment: (Message) -> Unit,
    private val onOpenImage: (Message) -> Unit,
    private val isOwnMessage: Boolean,
    private val showTimestamp: Boolean,
    private val onRetryLoad: () -> Unit,
    private val content: @Composable () -> Unit,
    private val onAvatarClick: (String) -> Unit,
    private val onLinkClick: (String) -> Unit,
    private val scope: CoroutineScope,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int,
    private val flags3: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The order must follow ChatDetailScreen27Impl's parameter list. Swapping same-typed
        // neighbours, for example onForward and onPin, or flags1 and flags2, compiles but routes
        // the wrong value.
        ChatDetailScreen27Impl(
            message,
            chatId,
            currentUserId,
            onReply,
            onEdit,
            onDelete,
            onCopy,
            onDismiss,
            onForward,
            onPin,
            onReport,
            onSelect,
            onRetry,
            onReact,
            onSaveAttachment,
            onOpenImage,
            isOwnMessage,
            showTimestamp,
            onRetryLoad,
            content,
            onAvatarClick,
            onLinkClick,
            scope,
            flags, flags1, flags2, flags3,
            composer,
            changed
        )
    }
}
