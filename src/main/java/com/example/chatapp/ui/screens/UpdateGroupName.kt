/*
 * Sends an edited group name to the server and, on success, copies it into the shared groupName
 * state, reports it through onUpdateGroupName and closes the editor by clearing showNameEdit.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun updateGroupName(
    groupId: String,
    newName: MutableState<String>,
    context: Context,
    groupName: MutableState<String>,
    onUpdateGroupName: (String) -> Unit,
    showNameEdit: MutableState<Boolean>
) {
        when (val result = UserRepository.updateGroupName(groupId, newName.value)) {
            is Result.Success -> {
                // Local state changes only after the server accepts; on error the editor stays
                // open with newName unchanged so the user can retry.
                groupName.value = newName.value
                onUpdateGroupName(newName.value)
                showNameEdit.value = false
                // Only show the server message when it mentions sensitive content
                result.message?.let { msg ->
                    if (msg.contains("敏感")) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
}
