/*
 * Sorts local messages by sendTime, earliest first.
 */
package com.example.chatapp.service

import com.example.chatapp.data.local.entity.LocalMessage

import java.util.Comparator

class InitChatFlowLocalMessageSortedComparator<T> : Comparator<LocalMessage> {
    /**
     * Messages with equal sendTime compare as zero, so neither is moved ahead.
     */
    override fun compare(a: LocalMessage, b: LocalMessage): Int = compareValues(a.sendTime, b.sendTime)
}
