/*
 * Sends a group text message by passing the content and type "text" to optimisticGroupSend, along
 * with a lambda that posts a full GroupMessageData, including the optional reply target, through
 * UserRepository.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope

/** 群文字发送：构造 GroupMessageData 并调 optimisticGroupSend */
internal class GroupTextSend(
    private val localRepo: LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: MutableState<Map<String, String>>
) {
    /**
     * The group id comes from the chat id: "group_42" gives "42", and an id without the prefix is
     * used unchanged. A null replyTo is passed through as is.
     */
    suspend operator fun invoke(chatId: String, content: String, replyTo: String?): Result<*> =
        optimisticGroupSend(localRepo, scope, friendRemarks, chatId, content, "text",
            { UserRepository.sendGroupMessage(GroupMessageData(
                chatId = chatId, groupId = chatId.removePrefix("group_"), content = content,
                type = "text", replyTo = replyTo
            )) })
}
