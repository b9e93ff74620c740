/*
 * Removes each selected member from the group one call at a time, clears the busy flag, then
 * reports the result by toast and callback. Only ids whose removal succeeded reach
 * onRemoveSuccess.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun removeSelectedMembers(
    groupId: String,
    context: Context,
    onRemoveSuccess: (List<String>) -> Unit,
    selectedIds: MutableState<Set<String>>,
    isRemoving: MutableState<Boolean>
) {
    // Snapshot the selection so the loop works on a stable set of ids.
    val ids = selectedIds.value.toList()
    var successCount = 0
    val removedIds = mutableListOf<String>()
    var errorMsg = ""
    for (userId in ids) {
        // A failed id is skipped, and only the first error message is kept for the final toast.
        when (val result = UserRepository.removeGroupMember(groupId, userId)) {
            is Result.Success -> {
                successCount++
                removedIds.add(userId)
            }
            is Result.Error -> if (errorMsg.isEmpty()) errorMsg = result.message
        }
    }
    isRemoving.value = false
    // On partial success, for example 3 ids with 1 failure, the toast shows a count of 2, the 2
    // removed ids are passed on, and then the error is shown.
    if (successCount > 0) {
        Toast.makeText(context, "已移除 $successCount 名成员", Toast.LENGTH_SHORT).show()
        onRemoveSuccess(removedIds)
        if (errorMsg.isNotEmpty()) {
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
        }
    } else if (errorMsg.isNotEmpty()) {
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
