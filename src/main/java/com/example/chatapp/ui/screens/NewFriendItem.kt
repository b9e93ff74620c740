package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.FriendRequestDTO
import com.example.chatapp.network.dto.GroupInvitationDTO
import com.example.chatapp.network.dto.GroupJoinRequestDTO

/**
 * Sealed class to represent different types of new friend items
 * Handles all types of requests/invitations: friend requests, group invitations, and group join requests
 */
internal sealed class NewFriendItem {
    /** Unique identifier for the item */
    abstract val id: String
    /** Time of the request */
    abstract val time: String
    /** Status of the item */
    abstract val status: String
    
    /**
     * Friend request item
     */
    data class Friend(val data: FriendRequestDTO) : NewFriendItem() {
        /** Unique identifier from friend request */
        override val id: String
            get() = data.id
        /** Time when the request was made */
        override val time: String
            get() = data.request_time
        /** Status of the request */
        override val status: String
            get() = data.status
    }
    
    /**
     * Group invitation item
     */
    data class Group(val data: GroupInvitationDTO) : NewFriendItem() {
        /** Unique identifier from group invitation */
        override val id: String
            get() = data.id
        /** Time when the invitation was sent */
        override val time: String
            get() = data.request_time
        /** Status of the invitation */
        override val status: String
            get() = data.status
    }
    
    /**
     * Group join request item
     */
    data class JoinRequest(val data: GroupJoinRequestDTO) : NewFriendItem() {
        /** Unique identifier from join request */
        override val id: String
            get() = data.id
        /** Time when the request was made */
        override val time: String
            get() = data.request_time
        /** Status of the request */
        override val status: String
            get() = data.status
    }
}
