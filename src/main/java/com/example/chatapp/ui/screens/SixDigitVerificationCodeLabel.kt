/*
 * Shows the fixed label "6位验证码" (6-digit verification code) as Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SixDigitVerificationCodeLabel() {
    Text("6位验证码")
}
