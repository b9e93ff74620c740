/*
 * Renders a lazy list item that summarizes a shared, observable list of selected friends inside a
 * white rounded card. A header row shows a label and the member count. Below it sits either a
 * horizontal row of circular avatars built from initials or, when the list is empty, a placeholder
 * prompt. Because the list is a snapshot state list, adding or removing members elsewhere
 * recomposes the count and the avatars together.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.FriendDTO

/**
 * Holds only a reference to the caller's list and only reads it here, so changes to the selection
 * are made by whoever owns the list.
 */
internal class SelectedMembersItem(
    private val selectedMembers: SnapshotStateList<FriendDTO>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(modifier = Modifier.height(12.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("已选成员", color = Color(0xFF666666), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // The weighted spacer takes the leftover width, which pushes the count text to
                    // the right edge of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    // The count comes straight from size, so duplicate entries would each be
                    // counted; for example, three selected friends show "3 人".
                    Text("${selectedMembers.size} 人", color = Color(0xFF07C160), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(modifier = Modifier.height(10.dp))
                // An empty list shows a grey prompt text instead of the avatar row.
                if (selectedMembers.isNotEmpty()) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are composed only as they scroll into view; no key is given, so
                        // each avatar is tracked by its position in the list.
                        items(selectedMembers) { member ->
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .background(Color(0xFFE7EAF0), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The avatar falls back from the first character of name to the
                                // first of the account id, then to a fixed glyph. For example, an
                                // empty name with id "abc" shows "a".
                                Text(
                                    text = member.name.firstOrNull()?.toString() ?: member.id.firstOrNull()?.toString() ?: "友",
                                    color = Color(0xFF6D7587),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                } else {
                    Text("请选择成员", color = Color(0xFFBBBBBB), fontSize = 13.sp)
                }
            }
        }
    }
}
