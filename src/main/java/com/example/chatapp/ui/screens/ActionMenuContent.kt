/*
 * Draws a narrow white popup card with three tappable rows: add friends or groups, create a group
 * chat, and find nearby people. Each row's click first sets the shared showMenu flag to false,
 * which closes the menu, and then runs the caller's matching callback. The caller therefore owns
 * both the visibility flag and every action.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

@Composable
fun ActionMenuContent(
    onAddFriend: () -> Unit,
    onCreateGroup: () -> Unit,
    onSearchNearby: () -> Unit,
    showMenu: MutableState<Boolean>
) {
    // The fixed 160dp width keeps the card the same size whatever the label lengths, and the 8dp
    // shadow lifts it above the content behind.
    Surface(
        modifier = Modifier.width(160.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            // The flag is cleared before the action runs, so the menu is already marked closed
            // when the callback starts.
            ActionMenuItem(
                iconRes = R.drawable.ic_add_friend,
                text = "加好友/群",
                onClick = {
                    showMenu.value = false
                    onAddFriend()
                }
            )
            ActionMenuItem(
                iconRes = R.drawable.ic_create_group,
                text = "创建群聊",
                onClick = {
                    showMenu.value = false
                    onCreateGroup()
                }
            )
            ActionMenuItem(
                iconRes = R.drawable.ic_nearby_menu,
                text = "附近的人",
                onClick = {
                    showMenu.value = false
                    onSearchNearby()
                }
            )
        }
    }
}

// 菜单中的一行：图标 + 文字，整行可点
@Composable
private fun ActionMenuItem(iconRes: Int, text: String, onClick: () -> Unit) {
    // Clickable comes before padding, so the whole padded row responds to taps, not just the icon
    // and text.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Color.Unspecified keeps the drawable's own colours instead of tinting it, and the label
        // text doubles as the accessibility description.
        Icon(painter = painterResource(iconRes), contentDescription = text, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
        Text(text = text, modifier = Modifier.padding(start = 12.dp), fontSize = 15.sp, color = Color(0xFF333333))
    }
}
