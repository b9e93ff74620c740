/*
 * Shows a comment entry row: a bordered text field on the left and a send button on the right,
 * both reading the same commentText state. Tapping the button launches submitComment in the given
 * scope, passing along the post id, keyboard and focus handles, change callback, context and
 * comment list. While the text is blank, the button is grey and a tap does nothing.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.chatapp.network.dto.PostCommentDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Takes every dependency as a constructor property, so invoke() runs as a composable with no
 * arguments. The state objects are shared with the caller, so changes made through them are
 * visible to it.
 */
class CommentInputRow(
    val focusRequester: FocusRequester,
    val commentText: MutableState<String>,
    val scope: CoroutineScope,
    val postId: String,
    val keyboardController: SoftwareKeyboardController?,
    val focusManager: FocusManager,
    val onCommentChanged: (String, Int) -> Unit,
    val context: Context,
    val comments: MutableState<List<PostCommentDTO>>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field all the row width that the send button does not take.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                shape = RoundedCornerShape(6.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE5E5E5))
            ) {
                CommentInputField(focusRequester, commentText)
            }
            Surface(
                modifier = Modifier
                    .height(36.dp)
                    .clickable {
                        // isNotBlank rejects whitespace-only text such as "   ". The button colour
                        // below uses the same check, so the green state and the send action always
                        // agree.
                        if (commentText.value.isNotBlank()) {
                            // A launch is needed because the click handler is not a suspend
                            // context and submitComment is called from a coroutine.
                            scope.launch {
                                submitComment(postId, keyboardController, focusManager, onCommentChanged, commentText, context, comments)
                            }
                        }
                    },
                shape = RoundedCornerShape(6.dp),
                color = if (commentText.value.isNotBlank()) Color(0xFF07C160) else Color(0xFFE5E5E5)
            ) {
                SendCommentLabel(commentText)
            }
        }
    }
}
