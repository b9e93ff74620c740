/*
 * Draws the group detail header: a back icon at the left edge and a bold title centered across the
 * full width, taken from two caller-owned string states.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

/**
 * 顶部栏：返回按钮 + 群名称（有备注时显示备注）
 */
@Composable
internal fun GroupChatDetailTopBar(onBack: () -> Unit, groupRemarkState: MutableState<String>, groupNameState: MutableState<String>) {
  // Reading through these delegates during composition makes the header redraw when either state
  // changes.
  val groupName: String by groupNameState
  val groupRemark: String by groupRemarkState
  Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
    // Color.Unspecified keeps the drawable's own colors; tapping the icon calls onBack.
    Icon(painter = painterResource(R.drawable.ic_back), contentDescription = "返回", modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() }, tint = Color.Unspecified)
    // A non-empty remark wins: remark "Team" with name "Group 1" shows "Team"; an empty remark
    // shows the name.
    Text(text = if (groupRemark.isEmpty()) groupName else groupRemark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
  }
}
