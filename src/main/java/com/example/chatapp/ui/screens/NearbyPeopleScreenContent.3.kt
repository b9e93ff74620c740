/*
 * Draws the body of a friend-request dialog for whichever nearby user is in selectedUser. The
 * caller owns all of the dialog's state, passed in as MutableState holders and mutable sets, and
 * the class keeps none of its own. Editing writes into requestMessage. Cancel hides the dialog and
 * clears the selection. Send launches sendFriendRequest in the caller's scope and hands it the
 * same state objects. The sending flag controls whether the send button is enabled and whether it
 * shows a label or a spinner.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.network.dto.NearbyUserDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every constructor argument is a reference to caller-held state, so building a new instance on
 * each recomposition keeps the same values.
 */
class NearbyGreetDialog(
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val friendIds: MutableSet<String>,
    private val sentRequestIds: MutableSet<String>,
    private val sendResult: MutableState<String>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * dialog().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Box(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "添加好友",
                    modifier = Modifier.align(Alignment.Center).padding(bottom = 16.dp),
                    color = Color(0xFF333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // selectedUser must be non-null whenever this composes, because the !! here and in the
            // distance line throws otherwise.
            Text(
                text = "向 ${selectedUser.value!!.name} 发送好友申请",
                modifier = Modifier.padding(bottom = 4.dp),
                color = Color(0xFF333333),
                fontSize = 14.sp
            )
            // Distance is shown exactly as the DTO holds it, with no unit conversion or formatting
            // applied here.
            Text(
                text = "距离你 ${selectedUser.value!!.distance}",
                modifier = Modifier.padding(bottom = 16.dp),
                color = Color(0xFF999999),
                fontSize = 12.sp
            )
            // Every keystroke goes straight into requestMessage, which is the value later passed
            // to sendFriendRequest. singleLine keeps the field to one row.
            OutlinedTextField(
                value = requestMessage.value,
                onValueChange = { requestMessage.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color(0xFFE0E0E0), unfocusedBorderColor = Color(0xFFE0E0E0),
                    errorBorderColor = Color(0xFFE0E0E0), disabledBorderColor = Color(0xFFE0E0E0)
                ),
                textStyle = TextStyle(fontSize = 14.sp, color = Color(0xFF333333)),
                placeholder = {
                    Text("介绍一下自己，结识更多朋友...", fontSize = 14.sp, color = Color(0xFFA0A8B5))
                }
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel resets both showGreetDialog and selectedUser but leaves requestMessage
                // untouched, so any typed text is still in that state afterwards.
                Button(
                    onClick = { showGreetDialog.value = false; selectedUser.value = null },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF0F0F0)),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text("取消", fontSize = 14.sp, color = Color(0xFF505B6D))
                }
                // The send runs as a coroutine in the caller-supplied scope rather than inside
                // composition. That lets a suspending sendFriendRequest run without blocking the
                // click handler.
                Button(
                    onClick = {
                        scope.launch {
                            // sendFriendRequest gets the shared sets and states by reference, so
                            // the caller's friendIds, sentRequestIds, sending, sendResult and
                            // dialog flags are the objects it works on.
                            sendFriendRequest(
                                friendIds = friendIds,
                                sentRequestIds = sentRequestIds,
                                sending = sending,
                                selectedUser = selectedUser,
                                requestMessage = requestMessage,
                                sendResult = sendResult,
                                showGreetDialog = showGreetDialog
                            )
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF07C160),
                        disabledContainerColor = Color(0xFFA5D6A7)
                    ),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.padding(start = 16.dp),
                    enabled = !sending.value
                ) {
                    // While sending is true, a 16dp white spinner replaces the label. Because the
                    // button's enabled is !sending.value, it also cannot be tapped again to launch
                    // another coroutine until sending turns false.
                    if (sending.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("发送", fontSize = 14.sp, color = Color.White)
                    }
                }
            }
        }
    }
}
