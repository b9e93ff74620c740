/*
 * Renders a group's member section inside a column: a header showing the member count and a
 * tappable link to view all members, then a member grid with add and remove entries. Each state
 * holder is read through .value during composition, so changes to members, the admin flag or
 * friend remarks recompose the panel. Taps on members and on the header link go straight to the
 * caller's callbacks.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.data.GroupMember

@Composable
fun ColumnScope.GroupMembersPanel(
    groupId: String,
    members: MutableState<List<GroupMember>>,
    isAdmin: MutableState<Boolean>,
    friendRemarks: MutableState<Map<String, String>>,
    onMemberClick: (String) -> Unit,
    onNavigateToAddMember: (String, List<String>) -> Unit,
    onNavigateToRemoveMember: () -> Unit,
    onViewAllMembers: () -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count comes from members.value.size, so a list of three members shows 3 inside
            // the parentheses.
            Text(
                text = "群成员 (${members.value.size}人)",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "查看所有成员>",
                fontSize = 13.sp,
                color = Color(0xFF07C160),
                modifier = Modifier.clickable(onClick = onViewAllMembers)
            )
        }
        // MemberGrid gets plain values rather than the state holders, so it only redraws when this
        // panel recomposes with new values.
        MemberGrid(
            members = members.value,
            isAdmin = isAdmin.value,
            onMemberClick = onMemberClick,
            onAddMember = {
                onNavigateToAddMember(groupId, members.value.map { m -> m.user.id })
            },
            onRemoveMember = onNavigateToRemoveMember,
            friendRemarks = friendRemarks.value
        )
    }
}
