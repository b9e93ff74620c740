/*
 * Sends a pin or unpin request and reports the outcome in a short toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/**
 * 设置群聊置顶
 */
internal suspend fun pinGroupAndNotify(groupId: String, target: Boolean, onPinChange: (Boolean) -> Unit, context: Context, isPinned: MutableState<Boolean>) {
  when (val result = UserRepository.pinGroup(groupId, target)) {
    is Result.Success -> {
      // Local state and the callback change only after the request succeeds; on error both keep
      // their old value.
      isPinned.value = target
      onPinChange(target)
      Toast.makeText(context, if (target) "已置顶" else "已取消置顶", Toast.LENGTH_SHORT).show()
    }
    is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
  }
}
