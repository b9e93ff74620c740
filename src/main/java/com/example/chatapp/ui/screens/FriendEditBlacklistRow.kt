/*
 * Draws a settings row for a friend's blacklist status, with a label, an explanation and a switch,
 * all driven by state the caller owns. The switch reads isBlacklist. Switching it on only sets
 * showBlacklistConfirmDialog and leaves isBlacklist unchanged here. Switching it off updates
 * isBlacklist at once, then asks the server to unblacklist the friend in the supplied scope. If
 * that request fails, the earlier value comes back and a toast shows the server's message.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FriendEditBlacklistRow(
    private val isBlacklist: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val showBlacklistConfirmDialog: MutableState<Boolean>,
    private val friend: User,
    private val context: Context,
) {

    /**
     * Because Content is a ColumnScope extension, it can only be called inside a Column. The row
     * spans that column's full width.
     */
    @Composable
    fun ColumnScope.Content() {
        // 黑名单选项
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the two texts the width left over after the switch, so a long
            // description wraps instead of pushing the switch out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "加入黑名单",
                    color = Color(0xFFFF3B30),
                    fontSize = 16.sp
                )
                Text(
                    text = "拉黑后，你将不再接收对方私信，对方也无法向你发送消息",
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            Switch(
                checked = isBlacklist.value,
                onCheckedChange = { checked ->
                    if (checked) {
                        // Turning the blacklist on goes through a confirmation dialog
                        showBlacklistConfirmDialog.value = true
                    } else {
                        // The value is captured before the optimistic change so the error branch
                        // can restore it. For example, old is true, the switch goes to false, the
                        // request fails, and the switch returns to true.
                        val old = isBlacklist.value
                        isBlacklist.value = checked
                        // The request runs in the caller's scope, so the rollback only happens
                        // while that scope is still active.
                        scope.launch {
                            when (val r = UserRepository.setFriendBlacklist(friend.id, false)) {
                                is Result.Success -> Unit
                                is Result.Error -> {
                                    Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                                    isBlacklist.value = old
                                }
                            }
                        }
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Color(0xFFFF3B30),
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color(0xFFCCCCCC)
                )
            )
        }

    }
}
