/*
 * Orders private chat message DTOs oldest first by send_time.
 */
package com.example.chatapp.service

import com.example.chatapp.network.dto.ChatMessageDTO

import java.util.Comparator

/** checkNewMessages 里私聊消息按 send_time 排序 */
class CheckNewMessagesChatDtoComparator<T> : Comparator<ChatMessageDTO> {
    /**
     * A null send_time compares smaller than any value, so such messages sort first.
     */
    override fun compare(a: ChatMessageDTO, b: ChatMessageDTO): Int = compareValues(a.send_time, b.send_time)
}
