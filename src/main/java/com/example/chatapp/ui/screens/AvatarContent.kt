/*
 * Renders a friend's avatar so that it fills its parent. It first turns the avatar field into a
 * loadable URL. It then loads that image with Coil's AsyncImage, cropped to fill, or shows the
 * name's first character when no URL results.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.dto.FriendDTO

@Composable
fun AvatarContent(user: FriendDTO) {
    // Absolute http(s) URLs pass through unchanged. A path starting with "/" is joined to the API
    // base, with trimEnd dropping the base's trailing slashes, so "host/" plus "/a.png" becomes
    // "host/a.png".
    val fullUrl = when {
        user.avatar.isBlank() -> ""
        user.avatar.startsWith("http://") || user.avatar.startsWith("https://") -> user.avatar
        user.avatar.startsWith("/") -> ApiClient.baseUrl.trimEnd('/') + user.avatar
        else -> user.avatar
    }
    // A blank avatar leaves this blank.
    if (fullUrl.isBlank()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // An empty name shows "?".
            Text(
                text = user.name.firstOrNull()?.toString() ?: "?",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    } else {
        AsyncImage(
            model = fullUrl,
            contentDescription = "头像",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
