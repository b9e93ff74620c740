/*
 * Fills caller-owned Compose states with a user profile and a friendship flag, setting loading
 * before the work and clearing it after. Failed repository results are ignored, so the previous
 * user and friend values stay as they were.
 */
package com.example.chatapp

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/** 加载用户资料：自己用 getProfile，他人用 getUserById，并通过 listContacts 判断 isFriend */
suspend fun loadFriend(
    isSelf: Boolean,
    userId: String,
    loading: MutableState<Boolean>,
    friendUser: MutableState<User?>,
    isFriend: MutableState<Boolean>
) {
    loading.value = true
    // For another user, the fetched record is rebuilt field by field into a User, with region
    // passed by name.
    if (!isSelf) {
        when (val r = UserRepository.getUserById(userId)) {
            is Result.Success -> {
                val data = r.data
                friendUser.value = User(
                    data.id,
                    data.name,
                    data.avatar,
                    data.status,
                    data.signature,
                    data.age,
                    data.gender,
                    data.phone,
                    region = data.region
                )
            }
            is Result.Error -> {}
        }
    } else {
        when (val r = UserRepository.getProfile()) {
            is Result.Success -> friendUser.value = r.data
            is Result.Error -> {}
        }
        // The self path needs no contact check, so isFriend is left unchanged.
        loading.value = false; return
    }
    // Friend only if some contact id equals userId: contacts a and b with userId b gives true, and
    // an empty list gives false.
    when (val r = UserRepository.listContacts()) {
        is Result.Success -> isFriend.value = r.data.any { it.id == userId }
        is Result.Error -> {}
    }
    loading.value = false
}
