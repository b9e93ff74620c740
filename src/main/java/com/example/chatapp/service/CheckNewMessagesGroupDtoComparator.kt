/*
 * Orders group message DTOs oldest first by send_time.
 */
package com.example.chatapp.service

import com.example.chatapp.network.dto.GroupMessageDTO

import java.util.Comparator

class CheckNewMessagesGroupDtoComparator<T> : Comparator<GroupMessageDTO> {
    /**
     * Equal send times return zero, leaving their relative order to the sorting algorithm.
     */
    override fun compare(a: GroupMessageDTO, b: GroupMessageDTO): Int = compareValues(a.send_time, b.send_time)
}
