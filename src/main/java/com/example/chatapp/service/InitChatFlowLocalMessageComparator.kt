/*
 * Orders local messages ascending by sendTime, comparing no other field.
 */
package com.example.chatapp.service

import com.example.chatapp.data.local.entity.LocalMessage

import java.util.Comparator

/** initChatMessageFlow 排序 */
class InitChatFlowLocalMessageComparator<T> : Comparator<LocalMessage> {
    /**
     * A null sendTime sorts before any value, following compareValues.
     */
    override fun compare(a: LocalMessage, b: LocalMessage): Int = compareValues(a.sendTime, b.sendTime)
}
