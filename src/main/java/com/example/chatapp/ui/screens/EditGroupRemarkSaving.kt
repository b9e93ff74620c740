/*
 * Sends the group's current remark text to UserRepository and reports the outcome: success passes
 * that text to the callback, and failure shows the error message in a short toast.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.UserRepository

internal suspend fun saveGroupRemark(
    groupId: String,
    onSaveSuccess: (String) -> Unit,
    context: android.content.Context,
    remark: MutableState<String>,
    isSaving: MutableState<Boolean>
) {
    val result = UserRepository.updateGroupRemark(groupId, remark.value)

    // Both branches set isSaving to false, so the caller's flag is cleared whatever the outcome.
    when (result) {
        is com.example.chatapp.network.Result.Success -> {
            isSaving.value = false
            onSaveSuccess(remark.value)
        }

        is com.example.chatapp.network.Result.Error -> {
            isSaving.value = false
            android.widget.Toast.makeText(context, result.message, android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
