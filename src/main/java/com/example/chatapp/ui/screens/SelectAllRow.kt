/*
 * Draws a select-all header: a checkbox that passes the filtered members to toggleSelectAll, a
 * label naming the checkbox's action, and a right-aligned count of selected ids. allSelected comes
 * from the caller, so the checkbox and label show whatever state it passes in.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.data.GroupMember

@Composable
internal fun SelectAllRow(
    allSelected: Boolean,
    filteredMembers: List<GroupMember>,
    selectedIds: MutableState<Set<String>>
) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CheckBoxItem(
                    checked = allSelected,
                    onToggle = { toggleSelectAll(filteredMembers, selectedIds) }
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The label names the next action: deselect all when everything is already
                // selected, otherwise select all.
                Text(
                    text = if (allSelected) "取消全选" else "全选",
                    fontSize = 14.sp,
                    color = Color(0xFF333333)
                )
                // The weighted spacer takes the leftover width, which pushes the count to the
                // row's end.
                Spacer(modifier = Modifier.weight(1f))
                // This counts the whole selection set, which can include ids outside
                // filteredMembers.
                Text(
                    text = "已选 ${selectedIds.value.size} 人",
                    fontSize = 13.sp,
                    color = Color(0xFF999999)
                )
            }
}
