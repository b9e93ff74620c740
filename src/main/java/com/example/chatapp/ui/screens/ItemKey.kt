/*
 * Turns a per-friend key lambda into a lookup by list index, returning that friend's key.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.FriendDTO

class ItemKey(val key: (FriendDTO) -> Any, val items: List<FriendDTO>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
