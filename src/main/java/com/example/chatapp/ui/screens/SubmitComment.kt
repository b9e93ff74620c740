/*
 * Provides the comment box, its send label and the send action, all driven by one commentText
 * state that the caller owns. The input and the label only read and write that state.
 * submitComment trims the text and posts it. On success it appends the returned comment to the
 * caller's comments list, clears the text and reports the new total.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.PostCommentDTO

/** 评论输入框；focusRequester 让头部的评论按钮能把焦点移到这里 */
@Composable
fun CommentInputField(focusRequester: FocusRequester, commentText: MutableState<String>) {
    Box(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
        // The placeholder sits beneath the field in the same Box and disappears as soon as any
        // character is typed, even a space.
        if (commentText.value.isEmpty()) Text("说点什么...", fontSize = 14.sp, color = Color(0xFF999999))
        // The field grows to four lines at most. The focusRequester modifier must stay on this
        // field so that a requestFocus call from elsewhere lands here.
        BasicTextField(
            value = commentText.value,
            onValueChange = { commentText.value = it },
            textStyle = TextStyle(fontSize = 14.sp, color = Color(0xFF333333)),
            maxLines = 4,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
        )
    }
}

/** 发送按钮文字，空白输入时为灰色 */
@Composable
fun SendCommentLabel(commentText: MutableState<String>) {
    Box(Modifier.fillMaxHeight().padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        // Uses isNotBlank, so whitespace-only input keeps the label grey even though the
        // placeholder is already gone.
        Text("发送", fontSize = 14.sp, color = if (commentText.value.isNotBlank()) Color.White else Color(0xFF999999))
    }
}

/**
 * Sends the comment; on success it is added to the end of the list, the input is cleared and
 * closed, and the new count is reported. Failure keeps the text and toasts the server's message.
 */
suspend fun submitComment(
    postId: String,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onCommentChanged: (String, Int) -> Unit,
    commentText: MutableState<String>,
    context: Context,
    comments: MutableState<List<PostCommentDTO>>
) {
    // The trimmed text is sent, and no blank check happens inside this function.
    when (val result = UserRepository.addComment(postId, commentText.value.trim())) {
        is Result.Success -> {
            comments.value = comments.value + result.data
            commentText.value = ""
            keyboardController?.hide()
            focusManager.clearFocus()
            // A successful reply can still carry a message. It is toasted only when it contains
            // 敏感, and any other message is dropped.
            result.message?.let { if (it.contains("敏感")) Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
            // The count passed on is the local list size after appending, not a total read from
            // the server.
            onCommentChanged(postId, comments.value.size)
        }
        is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
