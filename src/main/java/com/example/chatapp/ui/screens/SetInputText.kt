/*
 * Adapts a mutable input-text state into a plain (String) -> Unit setter.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

internal class SetInputText(
    private val inputText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(content: String) {
        inputText.value = content
    }
}
