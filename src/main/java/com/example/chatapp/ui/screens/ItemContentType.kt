/*
 * Adapts a per-friend contentType lambda into a function that looks up a friend by list index.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.FriendDTO

/** 按下标取出 FriendDTO 并计算其 contentType。 */
class ItemContentType(val contentType: (FriendDTO) -> Any?, val items: List<FriendDTO>) : (Int) -> Any? {
    /**
     * Reads items[p1], so an index outside the list throws.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
