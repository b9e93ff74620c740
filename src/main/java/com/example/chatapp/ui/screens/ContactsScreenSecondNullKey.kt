package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.FriendDTO

// Default content type: no item has one.
object ContactsScreenSecondNullKey : (FriendDTO) -> Nothing? {
    /**
     * Returns null for every item, whatever its fields hold.
     */
    override fun invoke(dto: FriendDTO): Nothing? = null
}
