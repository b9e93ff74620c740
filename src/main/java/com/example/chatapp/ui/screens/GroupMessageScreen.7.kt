/*
 * Builds a dark rounded popup of icon-and-label buttons for one chat message, and adds a recall
 * entry only when the message is the user's own. The action list is built in a fixed order, split
 * into rows of three and drawn. Each tap goes to actionMenuItemClick, which always calls onAction1
 * first and then picks one of onAction2 to onAction7 by the tapped item's label. Labels are the
 * only link between the list and that dispatch, so both must use identical strings.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.data.Message

// Action menu for a group message; its action items are laid out in rows of three.
@Composable
fun GroupMessageActionMenu(
    message: Message,
    onAction1: () -> Unit = {},
    onAction2: () -> Unit = {},
    onAction3: () -> Unit = {},
    onAction4: () -> Unit = {},
    onAction5: () -> Unit = {},
    onAction6: () -> Unit = {},
    onAction7: () -> Unit = {}
) {
    // 分组展示，每行3个
    val actions = mutableListOf(
        GroupMessageAction("复制", R.drawable.ic_copy),
        GroupMessageAction("转发", R.drawable.ic_forward)
    )
    // Recall is inserted third and only for the user's own message, so the list holds six items in
    // that case and five otherwise.
    if (message.isSelf) {
        actions.add(GroupMessageAction("撤回", R.drawable.ic_recall))
    }
    // These three keep a fixed order, and their positions shift by one depending on whether recall
    // was added.
    actions.add(GroupMessageAction("多选", R.drawable.ic_multiselect))
    actions.add(GroupMessageAction("引用", R.drawable.ic_quote))
    actions.add(GroupMessageAction("删除", R.drawable.ic_delete))
    
    // The fixed 180dp width minus 6dp padding on each side leaves 168dp for every row of buttons.
    Column(
        modifier = Modifier
            .width(180.dp)
            .background(Color(0xFF4C4C4C), RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 分成每行3个按钮
        val chunked = actions.chunked(3)
        // Five actions give rows of 3 and 2, and six give two rows of 3. A short last row is
        // spread evenly across the width, not left-aligned.
        chunked.forEach { rowActions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // The whole column is clickable, padding included, so the tap target covers both
                // icon and text.
                rowActions.forEach { action ->
                    Column(
                        modifier = Modifier
                            .clickable {
                                // Arguments are passed by position in the helper's parameter
                                // order, not in the order the callbacks are named.
                                actionMenuItemClick(onAction1, action, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7)
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Reusing the label as contentDescription makes accessibility services
                        // read the same text that is shown.
                        Icon(
                            painter = painterResource(id = action.iconId),
                            contentDescription = action.label,
                            modifier = Modifier.size(22.dp),
                            tint = Color.White
                        )
                        Text(
                            text = action.label,
                            modifier = Modifier.padding(top = 3.dp),
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }
    }
}

// Runs the first callback, then the one that matches the tapped action's label.
private fun actionMenuItemClick(onAction1: () -> Unit, action: GroupMessageAction, onAction2: () -> Unit, onAction3: () -> Unit, onAction4: () -> Unit, onAction5: () -> Unit, onAction6: () -> Unit, onAction7: () -> Unit) {
    // This runs on every tap, before the specific callback, even when the label matches no branch
    // below.
    onAction1()
    // There is no else branch, so a label missing here triggers only onAction1. onAction4 can fire
    // only for the user's own messages, because the recall item exists only then.
    when (action.label) {
        "复制" -> onAction2()
        "转发" -> onAction3()
        "撤回" -> onAction4()
        "多选" -> onAction5()
        "引用" -> onAction6()
        "删除" -> onAction7()
    }
}
