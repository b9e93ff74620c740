package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.Message
import com.example.chatapp.ui.util.TimeFormat
import java.util.Date

// Closes the menu, then runs the callback that matches the chosen action's label.
private fun onActionSelected(
    onDismiss: () -> Unit, action: GroupMessageAction,
    onCopy: () -> Unit, onForward: () -> Unit, onRecall: () -> Unit,
    onMultiSelect: () -> Unit, onQuote: () -> Unit, onDelete: () -> Unit
) {
    onDismiss()
    // Unmatched labels only close the menu.
    when (action.label) {
        "复制" -> onCopy()
        "转发" -> onForward()
        "撤回" -> onRecall()
        "多选" -> onMultiSelect()
        "引用" -> onQuote()
        "删除" -> onDelete()
    }
}

@Composable
fun GroupTimeSeparator(sendTime: String) {
    // Keyed only on sendTime, so "now" is read once and the label isn't refreshed later;
    // unparseable times show raw.
    val displayTime = remember(sendTime) {
        val date = TimeFormat.parseTime(sendTime)
        if (date != null) TimeFormat.formatSeparator(date, Date()) else sendTime
    }
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(text = displayTime, color = Color(0xFF999999), fontSize = 12.sp)
    }
}

fun shouldShowGroupTime(current: Message, previous: Message?): Boolean {
    if (previous == null) return true
    // An unparseable current time hides the separator, while an unparseable previous time forces
    // one.
    val curDate = TimeFormat.parseTime(current.sendTime) ?: return false
    val prevDate = TimeFormat.parseTime(previous.sendTime) ?: return true
    if (!TimeFormat.isSameDay(curDate, prevDate)) return true
    // 5 * 60 * 1000L = 300000 ms, so messages exactly five minutes apart get a separator, and a
    // negative same-day gap never does.
    return (curDate.time - prevDate.time) >= 5 * 60 * 1000L
}
