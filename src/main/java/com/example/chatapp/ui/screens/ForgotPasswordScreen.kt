/*
 * Builds the reset-password screen by creating each piece of form state once and passing the same
 * MutableState objects to ForgotPasswordContent, which reads and writes them. A success dialog is
 * layered over the white full-screen surface whenever showSuccessDialog becomes true, and that
 * dialog receives onDone together with the flag.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun ForgotPasswordScreen(onBack: () -> Unit, onDone: () -> Unit = {}, modifier: Modifier = Modifier) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val coroutineScope = rememberCoroutineScope()

    // These are held with remember, so they survive recomposition but start over when the screen
    // leaves the composition.
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val showSuccessDialog = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    // resendSeconds starts at 0 and codeSent at false, which is the state before any code has been
    // requested.
    val resendSeconds = remember { mutableStateOf(0) }
    val codeSent = remember { mutableStateOf(false) }

    Surface(modifier = modifier.fillMaxSize(), color = Color.White) {
        ForgotPasswordContent(
            keyboardController = keyboardController,
            onBack = onBack,
            phone = phone,
            errorMessage = errorMessage,
            code = code,
            resendSeconds = resendSeconds,
            codeSent = codeSent,
            isLoading = isLoading,
            coroutineScope = coroutineScope,
            newPassword = newPassword,
            passwordVisible = passwordVisible,
            confirmPassword = confirmPassword,
            showSuccessDialog = showSuccessDialog,
        )
    }

    // The dialog ignores back presses, outside taps and dismiss requests, so it stays up until
    // showSuccessDialog goes false.
    if (showSuccessDialog.value) {
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) {
            ForgotPasswordSuccessDialog(onDone, showSuccessDialog)
        }
    }
}
