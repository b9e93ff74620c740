/*
 * Holds one private composable lambda that shows the "密码" label.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val lambda2: @Composable () -> Unit = {
    Text("密码")

}
