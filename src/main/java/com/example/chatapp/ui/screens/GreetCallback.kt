/*
 * When invoked, selects the given nearby user, prefills a greeting with the current user's name,
 * and opens the greet dialog.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.example.chatapp.data.currentUser
import com.example.chatapp.network.dto.NearbyUserDTO

/**
 * 选中该用户，预填招呼语并弹出打招呼对话框。
 */
internal class GreetCallback(
    private val nearbyUser: NearbyUserDTO,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedUser.value = nearbyUser
        // The name is read when the callback runs, not when it is built.
        requestMessage.value = "你好，我是${currentUser.value.name}"
        showGreetDialog.value = true
    }
}
