/*
 * Models the add-friend button: addable, already applied, or rejected with hours remaining.
 */
package com.example.chatapp.ui.screens

// 按钮状态
sealed class AddFriendButtonState {
    object CanAdd : AddFriendButtonState()
    object AlreadyApplied : AddFriendButtonState()
    data class Rejected(val remainingHours: Long) : AddFriendButtonState()
}
