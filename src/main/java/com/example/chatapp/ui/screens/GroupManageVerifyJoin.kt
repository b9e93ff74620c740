/*
 * Sends a group's new join-verification setting to the server, updates isVerifyJoin only on
 * success, shows a toast either way, then resets isUpdating.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun updateVerifyJoin(
    groupId: String,
    newValue: Boolean,
    context: Context,
    isVerifyJoin: MutableState<Boolean>,
    isUpdating: MutableState<Boolean>
) {
    when (val result = UserRepository.updateGroupVerifyJoin(groupId, newValue)) {
        is Result.Success -> {
            isVerifyJoin.value = newValue
            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
    // This sits after both branches, so the updating flag is released whether the request
    // succeeded or returned an error.
    isUpdating.value = false
}
