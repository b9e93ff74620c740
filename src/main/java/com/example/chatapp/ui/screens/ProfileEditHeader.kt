package com.example.chatapp.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.User
import com.example.chatapp.ui.components.NetworkAvatar

@Composable
internal fun ProfileEditHeader(
    user: User,
    isUploading: Boolean,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The clip comes before clickable, so the press ripple is drawn inside the circle rather
        // than the square.
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .clickable {
                    // 上传过程中忽略点击
                    if (!isUploading) {
                        imagePicker.launch("image/*")
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The size of 80 matches the Box's 80.dp, so changing one without the other leaves the
            // avatar and its clipped frame out of step.
            NetworkAvatar(
                user.avatar,
                user.name,
                size = 80
            )
            
            // The overlay is declared after the avatar, so the Box stacks it on top; 0x80000000 is
            // black at about half alpha (0x80 of 0xFF).
            if (isUploading) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0x80000000)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
        
        // Tapping the label opens the same picker as the avatar, behind the same upload guard.
        Text(
            text = if (isUploading) "上传中..." else "点击更换头像",
            modifier = Modifier
                .padding(top = 12.dp)
                .clickable {
                    if (!isUploading) {
                        imagePicker.launch("image/*")
                    }
                },
            color = Color(0xFF07C160),
            fontSize = 14.sp
        )
        
        Text(
            text = "支持JPG、PNG格式",
            modifier = Modifier.padding(top = 4.dp),
            color = Color(0xFF999999),
            fontSize = 12.sp
        )
        
        // The account ID is shown only as plain text and has no click action.
        Text(
            text = "账号ID：${user.id}",
            modifier = Modifier.padding(top = 12.dp),
            color = Color(0xFF999999),
            fontSize = 14.sp
        )
    }
}
