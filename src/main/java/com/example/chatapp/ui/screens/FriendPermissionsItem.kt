/*
 * Renders a white card of four friend-adding permission toggles from a settings DTO that may be
 * null. Each row shows the DTO's current flag. On change, it hands updateFriendPermission the
 * shared scope, settings state and context, plus the field's key and the value PermissionCheckItem
 * reports. Rows read from dto, not from settingsState, so a change shows only once the caller
 * builds this class again with a newer DTO.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.UserSettingDTO
import kotlinx.coroutines.CoroutineScope

// Card listing the ways other users may find and add me as a friend.
class FriendPermissionsItem(
    private val dto: UserSettingDTO?,
    private val scope: CoroutineScope,
    private val settingsState: MutableState<UserSettingDTO?>,
    private val context: Context
) {
    /**
     * Because this is an operator invoke, an instance is drawn by calling it like a function
     * inside another composable, e.g. FriendPermissionsItem(dto, scope, state, ctx)().
     */
    @Composable
    operator fun invoke() {
        Card(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "添加我的方式",
                    fontSize = 14.sp,
                    color = Color(0xFF999999),
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp)
                )
                PermissionCheckItem(
                    title = "手机号",
                    subtitle = "他人可通过手机号搜索添加我",
                    checked = dto?.add_by_phone ?: false
                ) {
                    // The key string names the DTO field to change, so keep it in step with the
                    // property read for checked above.
                    updateFriendPermission(scope, settingsState, context, "add_by_phone", it)
                }
                PermissionCheckItem(
                    title = "群聊",
                    subtitle = "他人可通过群聊添加我",
                    checked = dto?.add_by_group ?: true
                ) {
                    updateFriendPermission(scope, settingsState, context, "add_by_group", it)
                }
                PermissionCheckItem(
                    title = "ID号",
                    subtitle = "他人可通过ID号搜索添加我",
                    checked = dto?.add_by_id ?: true
                ) {
                    updateFriendPermission(scope, settingsState, context, "add_by_id", it)
                }
                PermissionCheckItem(
                    title = "附近的人",
                    subtitle = "他人可通过附近的人添加我",
                    checked = dto?.add_by_nearby ?: true
                ) {
                    updateFriendPermission(scope, settingsState, context, "add_by_nearby", it)
                }
            }
        }
    }
}
