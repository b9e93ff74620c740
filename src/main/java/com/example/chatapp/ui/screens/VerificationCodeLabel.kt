/*
 * Shows the fixed label "验证码" (verification code) as plain Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun VerificationCodeLabel() {
    Text("验证码")
}
