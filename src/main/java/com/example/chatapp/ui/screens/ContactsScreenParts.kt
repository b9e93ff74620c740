/*
 * Stateless Compose pieces for the contacts screen: an add-friend entry row with a pending-request
 * badge, a group-list entry row with a count, one contact row, two empty-state hints, and a flow
 * collector that hides the soft keyboard. The rows only draw the values they are given. They hold
 * no state and attach no click handling, so the caller that places them must add it. The collector
 * consumes a Boolean flow and acts on true values only.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.chatapp.R
import com.example.chatapp.data.User
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.flow.FlowCollector

/** 列表滚动时收起键盘 */
class ContactsScreenScrollKeyboardCollector(
    private val keyboardController: SoftwareKeyboardController?
) : FlowCollector<Boolean> {
    /**
     * Only true acts, so a false emission never brings the keyboard back. A null controller turns
     * every emission into a no-op.
     */
    override suspend fun emit(value: Boolean) {
        if (value) keyboardController?.hide()
    }
}

/** "+添加朋友"行：未处理申请数大于 0 时显示红色角标 */
@Composable
fun AddFriendRow(applyCount: Int) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_add_friend), contentDescription = null, modifier = Modifier.size(36.dp), tint = Color(0xFF07C160))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all the remaining width, which pushes the badge to the far
        // end of the row.
        Text("添加朋友", fontSize = 16.sp, color = Color.Black, modifier = Modifier.weight(1f))
        // A count of zero or below draws no badge at all.
        if (applyCount > 0) {
            Box(
                modifier = Modifier.size(20.dp).background(Color.Red, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The circle has a fixed 20.dp size, so larger counts are capped: 150 shows "99+",
                // while 99 still shows "99".
                Text(if (applyCount > 99) "99+" else applyCount.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/** 群列表入口行：显示群数量 */
@Composable
fun GroupRow(groupCount: Int) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_group), contentDescription = null, modifier = Modifier.size(36.dp), tint = Color(0xFF07C160))
        Spacer(Modifier.width(12.dp))
        Text("群列表", fontSize = 16.sp, color = Color.Black, modifier = Modifier.weight(1f))
        // Unlike the badge, the count is shown as-is with no cap; 0 shows "(0)".
        Text("($groupCount)", fontSize = 14.sp, color = Color(0xFF999999))
    }
}

/** 好友行：头像（在线时带绿点）、名字与签名 */
@Composable
fun ContactItemContent(contact: User, keyword: String = "") {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            NetworkAvatar(avatarUrl = contact.avatar, name = contact.name, size = 44)
            // The status must equal the exact string "在线"; any other value, including an empty
            // one, draws no dot.
            if (contact.status == "在线") {
                // align(Alignment.BottomEnd) is available because this Box sits in the outer Box's
                // scope, and it pins the dot to the avatar's bottom-right corner.
                Box(
                    modifier = Modifier.size(10.dp).align(Alignment.BottomEnd).background(Color(0xFF07C160), CircleShape)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(contact.name, fontSize = 16.sp, color = Color.Black, maxLines = 1)
            // An empty signature skips the second line, so the row holds only the name.
            if (contact.signature.isNotEmpty()) {
                Text(contact.signature, fontSize = 12.sp, color = Color(0xFF999999), maxLines = 1)
            }
        }
    }
}

/** 没有好友时的提示 */
@Composable
fun EmptyFriendsHint() {
    // Both hints share the same centred, padded layout and differ only in their text.
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("暂无好友", fontSize = 14.sp, color = Color(0xFF999999))
    }
}

/** 搜索无结果时的提示 */
@Composable
fun EmptyMatchHint() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("未找到匹配的好友", fontSize = 14.sp, color = Color(0xFF999999))
    }
}
