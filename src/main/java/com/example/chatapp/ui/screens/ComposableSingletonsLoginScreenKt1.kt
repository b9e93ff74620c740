/*
 * Holds one composable lambda that draws a 20 dp grey clear icon labelled "清除", kept in a private
 * top-level value so every use shares the same instance.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R

private val lambda1: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_clear), contentDescription = "清除", modifier = Modifier.size(20.dp), tint = Color(0xFF999999))

}
