/*
 * Orders local messages by ascending sendTime.
 */
package com.example.chatapp.service

import com.example.chatapp.data.local.entity.LocalMessage

import java.util.Comparator

/** mergeMessagesToFlow 排序 */
class MergeMessagesLocalMessageComparator<T> : Comparator<LocalMessage> {
    /**
     * Negative when a is earlier, positive when later, zero when equal.
     */
    override fun compare(a: LocalMessage, b: LocalMessage): Int = compareValues(a.sendTime, b.sendTime)
}
