/*
 * Launches a coroutine that asks UserRepository to add the friend to the group, shows the returned
 * text as a short toast, and on success builds a User from the friend's id, name and avatar for
 * the caller's callback.
 */
package com.example.chatapp.ui.screens

import android.widget.Toast
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.launch

/**
 * Invites one friend into the group (the click of a row in SelectFriendForInviteScreen).
 */
internal fun inviteFriend(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    groupId: String,
    context: android.content.Context,
    friend: FriendDTO,
    onInviteSuccess: (User) -> Unit
) {
            coroutineScope.launch {
                // The result is matched on its two shown subtypes, Success and Error, and only
                // Success reaches the callback.
                when (val result = UserRepository.addGroupMember(groupId, friend.id)) {
                    is Result.Success -> {
                        Toast.makeText(context, result.data, Toast.LENGTH_SHORT).show()

                        // 调用父组件的回调，并传入新用户信息
                        val newUser = User(
                            id = friend.id,
                            name = friend.name,
                            avatar = friend.avatar,
                            signature = ""
                        )
                        // The User carries an empty signature; only id, name and avatar come from
                        // the friend.
                        onInviteSuccess(newUser)
                    }
                    is Result.Error -> {
                        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
}
