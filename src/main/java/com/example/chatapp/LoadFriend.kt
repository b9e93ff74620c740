/*
 * Fetches a user by id and writes a fresh User built from the result's fields into compose state,
 * raising the loading flag around the call.
 */
package com.example.chatapp

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

suspend fun loadFriend(
    userId: String,
    loading: MutableState<Boolean>,
    friendUser: MutableState<User?>
) {
    loading.value = true
    // On Result.Error friendUser keeps whatever value it already held.
    when (val result = UserRepository.getUserById(userId)) {
        is Result.Success -> friendUser.value =
            User(
                id = result.data.id,
                name = result.data.name,
                avatar = result.data.avatar,
                status = result.data.status,
                signature = result.data.signature,
                age = result.data.age,
                gender = result.data.gender,
                phone = result.data.phone,
                region = result.data.region
            )
        is Result.Error -> { }
    }
    // Cleared after either result branch.
    loading.value = false
}
