/*
 * Wraps PasswordVisibilityIcon in a button, and each click flips the shared flag the icon reads.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 密码可见性切换按钮
class PasswordVisibilityToggle(
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // remember keeps a single lambda across recompositions, and it reads the state only when
        // clicked.
        val onToggle = remember { { passwordVisible.value = !passwordVisible.value } }
        IconButton(onClick = onToggle) {
            PasswordVisibilityIcon(passwordVisible)()
        }
    }
}
