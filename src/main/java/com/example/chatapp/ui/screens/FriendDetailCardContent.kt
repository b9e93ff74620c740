/*
 * Builds the body of a friend detail card in Jetpack Compose: a list of info rows, then, only when
 * the user is a friend, pin and mute switches and two tappable rows. All changing values come in
 * as MutableState holders owned by the caller. Reading them during composition makes the card
 * recompose when they change. Switch taps run applyPinChange or applyMuteChange in the supplied
 * coroutine scope, while the tappable rows only set dialog flags for the caller to act on.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the friend record, the caller's state holders and the callbacks so Content can read them;
 * the only state it writes directly is the two dialog flags.
 */
internal class FriendDetailCardContent(
    private val friend: User,
    private val isFriendLocal: MutableState<Boolean>,
    private val friendStatus: MutableState<String>,
    private val isPinned: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onPinChange: (Boolean) -> Unit,
    private val context: Context,
    private val isMuted: MutableState<Boolean>,
    private val chatId: MutableState<String>,
    private val showClearMsgDialog: MutableState<Boolean>,
    private val showCardDialog: MutableState<Boolean>
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column or
     * another ColumnScope; it still lays its rows out in its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label says "friend ID" or "user ID" depending on isFriendLocal, but the value
            // shown is friend.id in both cases.
            InfoRow(if (isFriendLocal.value) "好友ID" else "用户ID", friend.id)
            // A positive age gets the years suffix, so 25 shows as "25岁"; zero or any negative age
            // shows as "unknown".
            InfoRow("年龄", if (friend.age > 0) "${friend.age}岁" else "未知")
            // An empty gender and the literal "未知" both end up as "unknown", so the row never
            // shows a blank value.
            InfoRow("性别", if (friend.gender.isNotEmpty() && friend.gender != "未知") friend.gender else "未知")
            InfoRow("状态", friendStatus.value)
            // An empty region leaves the whole row out rather than showing a blank value.
            if (friend.region.isNotEmpty()) {
                InfoRow("地区", friend.region)
            }

            // Every control below appears only for friends; a non-friend sees just the info rows.
            if (isFriendLocal.value) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "置顶聊天", color = Color(0xFF999999), fontSize = 14.sp)
                    Switch(
                        checked = isPinned.value,
                        onCheckedChange = { shouldPin ->
                            scope.launch { applyPinChange(friend, shouldPin, onPinChange, context, isPinned) }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color(0xFF07C160),
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0xFFCCCCCC)
                        )
                    )
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "消息免打扰", color = Color(0xFF999999), fontSize = 14.sp)
                    Switch(
                        checked = isMuted.value,
                        onCheckedChange = { shouldMute ->
                            scope.launch { applyMuteChange(friend, shouldMute, context, chatId, isMuted) }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color(0xFF07C160),
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0xFFCCCCCC)
                        )
                    )
                }
                Spacer(Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth().clickable { showClearMsgDialog.value = true },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "清空消息", color = Color(0xFF999999), fontSize = 14.sp)
                    Icon(
                        painter = painterResource(id = com.example.chatapp.R.drawable.ic_arrow_right),
                        contentDescription = "清空消息",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF999999)
                    )
                }
                Spacer(Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth().clickable { showCardDialog.value = true },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "分享名片", color = Color(0xFF999999), fontSize = 14.sp)
                    Icon(
                        painter = painterResource(id = com.example.chatapp.R.drawable.ic_arrow_right),
                        contentDescription = "分享名片",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF999999)
                    )
                }
            }
        }
    }
}
