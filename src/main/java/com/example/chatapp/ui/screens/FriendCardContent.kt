/*
 * Renders one user row with an avatar, the name, an optional line of details and an add-friend
 * button. The button takes no action of its own: it writes the user into selectedUser and sets
 * showRequestDialog, so whoever owns those two states shows the request dialog. invoke is an
 * extension on ColumnScope, so it must be called inside a Column's content.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.ui.components.NetworkAvatar

class FriendCardContent(
    private val user: FriendDTO,
    private val isFriend: Boolean,
    private val selectedUser: MutableState<FriendDTO?>,
    private val showRequestDialog: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            NetworkAvatar(avatarUrl = user.avatar, name = user.name, size = 44)
            // weight(1f) gives this column all the width left between the fixed 44 dp avatar and
            // the button, which pushes the button to the row's end.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(user.name, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // Secondary line: region, gender, age and phone, skipping empty or unknown values
                val infoParts = buildList {
                    if (user.region.isNotEmpty()) add(user.region)
                    if (user.gender.isNotEmpty() && user.gender != "未知") add(user.gender)
                    // Zero or negative ages count as unknown and are dropped; an age of 25 is
                    // shown as "25岁".
                    if (user.age > 0) add("${user.age}岁")
                    if (user.phone.isNotEmpty()) add(user.phone)
                }
                // If every field was skipped, the second line is left out rather than drawn as
                // empty text.
                if (infoParts.isNotEmpty()) {
                    // Parts are joined with a middle dot; for example, region plus age gives
                    // "region · 25岁".
                    Text(infoParts.joinToString(" · "), fontSize = 12.sp, color = Color(0xFF999999))
                }
            }
            Button(
                onClick = {
                    if (!isFriend) {
                        // Both states are written in the same click, so a dialog shown on
                        // showRequestDialog can read the chosen user from selectedUser.
                        selectedUser.value = user
                        showRequestDialog.value = true
                    }
                },
                enabled = !isFriend,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isFriend) Color(0xFFCCCCCC) else Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFCCCCCC)
                )
            ) {
                Text(if (isFriend) "已是好友" else "添加好友")
            }
        }
    }
}
