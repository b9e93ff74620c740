/*
 * Removes the last character of a text field over and over while a pressed flag stays true. The
 * loop pauses longer after the first deletion than after later ones, and it ends once the caller
 * sets the flag to false.
 */
package com.example.chatapp.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

// 工具类：长按删除循环（仅负责删除逻辑）
internal class HoldToDeleteLoop(
    private val textFieldValue: MutableState<TextFieldValue>,
    private val isPressed: MutableState<Boolean>,
    private val onTextChanged: (String) -> Unit
) {
    suspend fun deleteWhilePressed() {
        var isFirst = true
        // Both conditions are checked again on every pass, so the loop stops on release or once
        // the text is empty; empty text at the start deletes nothing.
        while (isPressed.value && textFieldValue.value.text.isNotEmpty()) {
            val currentText = textFieldValue.value.text
            val codePointCount = currentText.codePointCount(0, currentText.length)
            if (codePointCount == 0) break
            // Going back one code point removes a whole surrogate pair, so "ab😀" (length 4)
            // becomes "ab" rather than leaving half an emoji.
            val newText = currentText.substring(0, currentText.offsetByCodePoints(currentText.length, -1))

            textFieldValue.value = textFieldValue.value.copy(text = newText)
            // Local state is updated first, then the callback gets the same shortened text.
            onTextChanged(newText)

            if (isFirst) {
                // A 300 ms pause after the first deletion, then 50 ms for each later one.
                delay(300)
                isFirst = false
            } else {
                delay(50)
            }
        }
    }
}

// 回删按钮按住期间连续删除；isPressed 由按钮在抬起时置为 false
internal suspend fun backspaceRepeatAction(
    isPressed: MutableState<Boolean>,
    onTextChanged: (String) -> Unit,
    textFieldValue: MutableState<TextFieldValue>
) = HoldToDeleteLoop(textFieldValue, isPressed, onTextChanged).deleteWhilePressed()
