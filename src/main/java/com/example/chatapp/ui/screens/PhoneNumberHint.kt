/*
 * Shows the fixed hint "请输入手机号" (enter phone number) as Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PhoneNumberHint() {
    Text("请输入手机号")
}
