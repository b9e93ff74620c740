/*
 * Replaces the held input text state with each string it receives.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

internal class GroupInputTextUpdater(private val inputText: MutableState<String>) : (String) -> Unit {
    override fun invoke(content: String) { inputText.value = content }
}
