/*
 * Draws a searched group's row with an avatar, the name, the id and member count, and a join
 * button. Membership and pending application are read from the shared groupIds and appliedGroupIds
 * sets on each composition, so changing those sets changes the button's enabled state, color and
 * label. A click starts joinGroup in the caller's scope, passing both sets and sendResult.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import com.example.chatapp.network.dto.GroupSearchDTO
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.GroupSearchCardContent(
    group: GroupSearchDTO,
    groupIds: MutableState<Set<String>>,
    appliedGroupIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    sendResult: MutableState<String>
) {
    Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        NetworkAvatar(group.avatar, group.name, 44)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top) {
            Text(text = group.name, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // Subtitle shows group.id and member_count separated by a middle dot.
            Text(text = "群ID: ${group.id} · ${group.member_count}人", fontSize = 12.sp, color = Color(0xFF999999))
        }
        val isMember = group.id in groupIds.value
        val isApplied = group.id in appliedGroupIds.value
        // Joining is possible only when neither flag is set; onClick repeats the enabled check, so
        // a click that arrives while the flags are set launches nothing.
        Button(
            onClick = { if (!isMember && !isApplied) { scope.launch { joinGroup(group, appliedGroupIds, sendResult, groupIds) } } },
            enabled = !isMember && !isApplied,
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (isMember || isApplied) Color(0xFFCCCCCC) else Color(0xFF07C160), disabledContainerColor = Color(0xFFCCCCCC))
        ) {
            // Label priority: membership wins over applied, and the third text appears only when
            // both flags are false.
            Text(text = if (isMember) "已加入" else if (isApplied) "已申请" else "加入", fontSize = 14.sp, color = Color.White)
        }
    }
}
