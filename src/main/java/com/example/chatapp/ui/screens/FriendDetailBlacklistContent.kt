/*
 * Draws the body of the dialog that confirms adding the friend to the blacklist. The cancel and
 * confirm buttons share the dialog-visibility state that the caller owns, and both set it to
 * false. On confirm, a coroutine in the caller's scope asks the server to blacklist the friend. It
 * sets isBlacklist to true only when the server returns Result.Success, and shows a toast for
 * either outcome. No server work runs until the confirm button is clicked.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The two MutableState fields belong to the caller. Content only writes false to one and true to
 * the other, and never reads either.
 */
internal class FriendDetailBlacklistContent(
var showBlacklistConfirmDialog: MutableState<Boolean>,
val scope: CoroutineScope,
val friend: User,
val context: Context,
var isBlacklist: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Draws a 56dp circle in translucent red, with a 28dp warning icon centred inside it.
            Surface(
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                color = Color(0xFFFF3B30).copy(alpha = 0.1f)
            ) { 
                Box(contentAlignment = Alignment.Center) {
                    // The icon has no content description, so screen readers rely on the title
                    // text that follows.
                    Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFFF3B30), modifier = Modifier.size(28.dp))
                } }
            Text("加入黑名单", modifier = Modifier.padding(top = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("加入黑名单后，你将不再接收对方私信，对方也无法向你发送消息", modifier = Modifier.padding(top = 8.dp), color = Color(0xFF999999), fontSize = 14.sp, textAlign = TextAlign.Center)
            // The two equal-weight buttons split the row width, with 12dp between them.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel: just close the confirmation dialog
                Surface(
                    modifier = Modifier.weight(1f).clickable { showBlacklistConfirmDialog.value = false },
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFF5F5F5)
                ) { 
                    // The cancel label uses the default text colour on a light grey surface.
                    Text("取消", modifier = Modifier.padding(vertical = 12.dp), textAlign = TextAlign.Center) }
                // The confirm button carries out the blacklist change.
                Surface(
                    modifier = Modifier.weight(1f).clickable {
                        // The dialog is hidden before the request starts, so the result shows up
                        // only as a toast and in isBlacklist.
                        showBlacklistConfirmDialog.value = false
                        scope.launch {
                            // The flag is always sent as true here, so this dialog can only add
                            // the friend to the blacklist, not remove them.
                            val result = UserRepository.setFriendBlacklist(friend.id, true)
                            // On Result.Error, isBlacklist stays as it was and the server's
                            // message is shown as a toast.
                            when (result) {
                                is Result.Success -> { isBlacklist.value = true; Toast.makeText(context, "已加入黑名单", Toast.LENGTH_SHORT).show() }
                                is Result.Error -> { Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show() }
                            }
                        }
                    },
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFF3B30)
                ) { 
                    // The confirm label is white on the red surface, matching the warning colour
                    // above.
                    Text("确定", modifier = Modifier.padding(vertical = 12.dp), color = Color.White, textAlign = TextAlign.Center) }
            }
        }
    }
}
