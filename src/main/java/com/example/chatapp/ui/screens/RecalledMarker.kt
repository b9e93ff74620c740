package com.example.chatapp.ui.screens

import com.example.chatapp.data.local.entity.LocalMessage

/**
 * Returns a recalled copy with placeholder content, the original kept in recalledContent for
 * re-editing; the input stays unchanged.
 */
internal object RecalledMarker : (LocalMessage) -> LocalMessage {
    override fun invoke(localMessage: LocalMessage) =
        localMessage.copy(
            content = "该消息已被撤回",
            recalledContent = localMessage.content,
            isRecalled = true
        )
}
