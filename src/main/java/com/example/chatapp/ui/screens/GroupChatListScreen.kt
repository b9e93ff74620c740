/*
 * Lists the groups the user belongs to. A one-time LaunchedEffect calls loadGroupList and either
 * stores the groups or shows the error as a toast, then clears the loading flag; the body picks a
 * spinner, an empty text or the list from those two states. Each row shows the avatar, the remark
 * or name and the member count, and tapping it hands the whole GroupConversationDTO to
 * onGroupClick.
 */
package com.example.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.Result
import com.example.chatapp.network.dto.GroupConversationDTO
import com.example.chatapp.ui.components.NetworkAvatar

/** 我的群聊列表：从服务器拉取，点击进入群聊 */
@Composable
fun GroupChatListScreen(
    onNavigateBack: () -> Unit,
    onGroupClick: (GroupConversationDTO) -> Unit
) {
    val context = LocalContext.current
    var groups by remember { mutableStateOf<List<GroupConversationDTO>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        when (val r = loadGroupList()) {
            is Result.Success -> groups = r.data
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
        // Cleared after either outcome; on error groups stays empty, so the empty-state text
        // follows the toast.
        isLoading = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp).clickable(onClick = onNavigateBack).align(Alignment.CenterStart),
                        tint = Color.Unspecified
                    )
                    // The count reads groups.size, so it shows 0 while loading and after a failed
                    // load.
                    Text("群聊 (${groups.size})", modifier = Modifier.align(Alignment.Center), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            when {
                // Loading is checked first, so the empty text can't appear before the request
                // finishes.
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
                groups.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无群聊", fontSize = 14.sp, color = Color(0xFF999999))
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Group ids serve as item keys and must be unique, since LazyColumn rejects
                    // duplicate keys.
                    items(groups, key = { it.id }) { g ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onGroupClick(g) }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            NetworkAvatar(avatarUrl = g.avatar, name = g.name, size = 44)
                            Spacer(Modifier.width(12.dp))
                            // A non-empty remark replaces the group name here, while the avatar
                            // fallback still gets the real name.
                            Text(g.remark.ifEmpty { g.name }, fontSize = 16.sp, color = Color.Black, maxLines = 1, modifier = Modifier.weight(1f))
                            Text("${g.member_count}人", fontSize = 13.sp, color = Color(0xFF999999))
                        }
                        // Adds a 1dp gap under each row.
                        Spacer(Modifier.height(1.dp))
                    }
                }
            }
        }
    }
}
