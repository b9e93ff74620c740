/*
 * Saves a friend's remark on the server. On success it copies the remark into local storage,
 * updates the chat title, notifies the caller and navigates back. On error it only shows a toast
 * and stays on the screen.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

suspend fun saveFriendRemark(
    friend: User,
    context: Context,
    onSaveSuccess: ((String) -> Unit)?,
    onBack: () -> Unit,
    remark: MutableState<String>
) {
    when (val r = UserRepository.updateFriendRemark(friend.id, remark.value)) {
        is Result.Success -> {
            val repository = LocalMessageRepository.getInstance(context)
            repository.updateFriendRemark(friend.id, remark.value)
            // An empty remark makes the chat title fall back to friend.name, so clearing a remark
            // shows the friend's own name again.
            repository.updateChatTargetNameByTargetId(
                friend.id,
                remark.value.ifEmpty { friend.name })
            onSaveSuccess?.invoke(remark.value)
            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
            // onBack runs only after the local updates and the callback have finished.
            onBack()
        }

        is Result.Error -> {
            Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
    }
}
