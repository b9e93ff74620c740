/*
 * Sends a friend request with the current message and drives the dialog state around it. On
 * success it stores the returned data in sendResult and hands the caller a User copied field by
 * field from the DTO. On error it stores the message instead.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO

suspend fun submitFriendRequest(

    user: FriendDTO,

    onAddSuccess: (User) -> Unit,

    sending: MutableState<Boolean>,

    requestMessage: MutableState<String>,

    sendResult: MutableState<String>,

    showRequestDialog: MutableState<Boolean>,

    selectedUser: MutableState<FriendDTO?>

) {

    sending.value = true

    // Suspends until the repository returns a result.
    when (val result = UserRepository.sendFriendRequest(user.id, requestMessage.value)) {

        is Result.Success -> {

            sendResult.value = result.data

            onAddSuccess(

                User(

                    id = user.id,

                    name = user.name,

                    avatar = user.avatar,

                    status = user.status,

                    signature = user.signature,

                    age = user.age,

                    gender = user.gender,

                    phone = user.phone,

                    region = user.region,

                )

            )

        }

        is Result.Error -> {

            sendResult.value = result.message

        }

    }

    // These resets run after either branch, so the button label reverts and the dialog closes even
    // on error.
    sending.value = false

    showRequestDialog.value = false

    selectedUser.value = null

}
