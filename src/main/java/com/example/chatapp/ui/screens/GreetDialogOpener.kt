/*
 * Opens the greeting dialog for one nearby user. It selects the user, pre-fills the request
 * message and then sets the dialog flag.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.dto.NearbyUserDTO

internal class GreetDialogOpener(
    private val nearbyUser: NearbyUserDTO,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedUser.value = nearbyUser
        // The current user's name is read each time the callback runs, not when it is constructed.
        requestMessage.value = "你好，我是${currentUser.value.name}"
        showGreetDialog.value = true
    }
}
