/*
 * Models the two kinds of list entry, private and group, as one closed sealed type.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Chat
import com.example.chatapp.data.GroupChatConversation

sealed class ConversationItem {
    data class PrivateChat(val chat: Chat) : ConversationItem()
    data class GroupChat(val groupConvo: GroupChatConversation) : ConversationItem()
}
