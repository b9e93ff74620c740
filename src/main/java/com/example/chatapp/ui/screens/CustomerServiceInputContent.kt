/*
 * Renders the bottom input area of the customer service screen as an object that can be called as
 * composable content: a row holding a toggle icon, a text field and a send button, with an
 * optional media row below it. All state is held in the MutableState and SnapshotStateList objects
 * passed to the constructor, so the caller owns it and this UI only reads and writes it. The add
 * icon flips showMediaPicker and moves focus and the keyboard the opposite way. The send button
 * trims the text, clears the field, sets isSending and hands the text to sendMessage in the given
 * coroutine scope. The media row only starts the image or video launcher, so what happens with the
 * chosen Uri is decided where those launchers were registered.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R
import com.example.chatapp.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 客服页底部输入区域：输入行 + 可展开的媒体选择面板
private class CustomerServiceInputContent(
    private val inputFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val showMediaPicker: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val scope: CoroutineScope,
    private val isSending: MutableState<Boolean>,
    private val context: Context,
    private val messages: SnapshotStateList<Message>,
    private val isLoading: MutableState<Boolean>,
    private val lastMessageId: MutableState<String>,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val videoPicker: ManagedActivityResultLauncher<String, Uri?>
) : @Composable () -> Unit {
    /**
     * The class implements the composable function type () -> Unit, so an instance can be passed
     * wherever composable content is expected. Because invoke reads showMediaPicker.value and
     * inputText.value, changes to those states make this content recompose.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // 输入框
            Row(
                modifier = Modifier
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_add),
                    contentDescription = "添加",
                    modifier = Modifier
                        .size(28.dp)
                        .clickable {
                            // 在媒体选择面板与软键盘之间切换
                            if (showMediaPicker.value) {
                                // Closing the panel is followed by requesting focus and then
                                // showing the keyboard, so the keyboard opens with the text field
                                // as its focused target.
                                showMediaPicker.value = false
                                inputFocusRequester.requestFocus()
                                keyboardController?.show()
                            } else {
                                // The keyboard is hidden and focus is cleared so the panel takes
                                // the keyboard's place instead of both showing at once. When
                                // keyboardController is null, the hide and show calls are skipped
                                // and only the focus changes take effect.
                                showMediaPicker.value = true
                                keyboardController?.hide()
                                focusManager.clearFocus()
                            }
                        },
                    tint = Color(0xFF666666)
                )

                Spacer(modifier = Modifier.width(8.dp))

                // 普通输入框
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFF5F5F5)  // Surface背景色
                ) {
                    // The field shares the same inputText and showMediaPicker states, so typed
                    // text is exactly what the send button reads.
                    InputTextField(
                        inputFocusRequester = inputFocusRequester,
                        inputText = inputText,
                        showMediaPicker = showMediaPicker
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                Surface(
                    modifier = Modifier
                        .size(40.dp)
                        .clickable {
                            // isNotBlank rejects empty and whitespace-only input, so "   " sends
                            // nothing. The isSending check ignores taps while an earlier send is
                            // still marked in progress.
                            if (inputText.value.isNotBlank() && !isSending.value) {
                                // Only the trimmed text is sent, so "  hi " goes out as "hi".
                                val messageText = inputText.value.trim()
                                // The field is cleared here, before the coroutine runs, so it
                                // empties as soon as the tap is handled.
                                inputText.value = ""
                                // isSending is set synchronously inside the click handler, so a
                                // second tap is already rejected before the launched coroutine
                                // starts. Nothing in this file sets it back to false; the state is
                                // passed to sendMessage.
                                isSending.value = true

                                scope.launch {
                                    // Any change to the chat list, loading flag or last message id
                                    // comes from sendMessage through the states passed here, not
                                    // from this composable.
                                    sendMessage(
                                        content = messageText,
                                        context = context,
                                        isSending = isSending,
                                        messages = messages,
                                        isLoading = isLoading,
                                        lastMessageId = lastMessageId
                                    )
                                }
                            }
                        },
                    shape = CircleShape,
                    color = Color(0xFF07C160)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = "发送"
                        )
                    }
                }
            }

            // 媒体选择区域
            if (showMediaPicker.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 图片选择
                    MediaOptionItem(
                        title = "图片",
                        iconRes = R.drawable.ic_media_image,
                        onClick = {
                            imagePicker.launch("image/*")
                        }
                    )

                    // 视频选择
                    MediaOptionItem(
                        title = "视频",
                        iconRes = R.drawable.ic_media_video,
                        onClick = {
                            videoPicker.launch("video/*")
                        }
                    )
                }
            }
        }
    }
}
