package com.example.chatapp.ui.screens

import com.google.gson.Gson

/**
 * Serializes a group invitation's data to JSON with a new Gson and passes it to
 * onViewGroupInvitation; the item must be a NewFriendItem.Group.
 */
internal class ViewGroupInvitationClick(
    private val item: NewFriendItem,
    private val onViewGroupInvitation: (String) -> Unit
) : Function0<Unit> {
    override fun invoke(): Unit {
        val json = Gson().toJson((item as NewFriendItem.Group).data)
        onViewGroupInvitation(json)
    }
}
