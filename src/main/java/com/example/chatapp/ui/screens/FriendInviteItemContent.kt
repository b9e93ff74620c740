package com.example.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.launch

/**
 * Draws one friend row in a lazy list; index must be within items.
 */
private class FriendInviteItemContent(
    private val items: List<FriendDTO>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val groupId: String,
    private val context: android.content.Context,
    private val onInviteSuccess: (User) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index]
        FriendInviteItem(friend) {
            // The add-member call runs in the passed-in scope, so it is not tied to this row's
            // composition.
            coroutineScope.launch {
                when (val result = UserRepository.addGroupMember(groupId, friend.id)) {
                    is Result.Success -> {
                        Toast.makeText(context, result.data, Toast.LENGTH_SHORT).show()

                        // 调用父组件的回调，并传入新用户信息
                        val newUser = User(
                            id = friend.id,
                            name = friend.name,
                            avatarUrl = friend.avatar,
                            description = ""
                        )
                        // Only a successful add reaches the parent; an error just shows its
                        // message.
                        onInviteSuccess(newUser)
                    }
                    is Result.Error -> {
                        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

}
