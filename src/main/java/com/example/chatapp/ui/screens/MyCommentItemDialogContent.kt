/*
 * Renders the body of a delete-confirmation dialog: a bold title, a centered message warning that
 * deletion cannot be undone, and a row of two pill buttons. Both buttons close the dialog by
 * writing false to the showDeleteDialog state, which the caller passes in and owns. Only the
 * right-hand button goes on to call onDelete. The dialog keeps no state of its own, so each
 * recomposition draws it from the constructor arguments alone.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * [MyCommentItem] 删除确认弹窗内容。
 */
internal class MyCommentItemDialogContent(
    private val onDelete: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, e.g.
     * MyCommentItemDialogContent(onDelete, state)() from inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "删除评论",
                color = Color(0xFF333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "确定要删除这条评论吗？\n删除后不可恢复",
                color = Color(0xFF666666),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Both buttons use weight(1f), so they split the width left over after the 12dp gap
            // evenly between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Cancel only hides the dialog and never calls onDelete. The 22dp corner radius is
                // half the 44dp height, which gives fully rounded ends.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clickable(onClick = { showDeleteDialog.value = false }),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFFF5F5F5),
                    content = {
                        Box(contentAlignment = Alignment.Center) {
                            Text(text = "取消")
                        }
                    },
                )
                // The dialog state is set to false before onDelete runs, so the dialog is already
                // marked hidden even if onDelete throws.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clickable(onClick = {
                            showDeleteDialog.value = false
                            onDelete()
                        }),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFFFF3B30),
                    content = {
                        Box(contentAlignment = Alignment.Center) {
                            Text(text = "删除", color = Color.White)
                        }
                    },
                )
            }
        }
    }
}
