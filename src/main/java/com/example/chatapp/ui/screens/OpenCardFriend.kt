/*
 * Resolves a shared contact card into a User by searching on the card's user id, then opens friend
 * details with the source tag "card". If the search returns an error, it shows a short toast
 * instead. This is a suspend function, so the network search runs in the caller's coroutine.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.CardMessage
import com.example.chatapp.data.User

internal suspend fun openCardFriend(
    cardMsg: CardMessage,
    onFriendDetail: (User, String) -> Unit,
    context: Context
) {
    val result = com.example.chatapp.network.UserRepository.searchUser(cardMsg.userId)
    when (result) {
        is com.example.chatapp.network.Result.Success -> {
            // The search may return several users, so only an exact id match is used. If none
            // matches, nothing opens and no toast is shown.
            val dto = result.data.find { it.id == cardMsg.userId }
            if (dto != null) {
                val user = User(
                    id = dto.id,
                    name = dto.name,
                    avatar = dto.avatar,
                    status = dto.status,
                    signature = dto.signature,
                    age = dto.age,
                    gender = dto.gender,
                    phone = dto.phone,
                    region = dto.region
                )
                onFriendDetail(user, "card")
            }
        }
        is com.example.chatapp.network.Result.Error -> {
            // Every Error result shows the same toast, whatever its cause.
            Toast.makeText(context, "用户不存在", Toast.LENGTH_SHORT).show()
        }
    }
}
