/*
 * Renders one entry in a list of the user's own comments: the comment text, a grey box quoting the
 * post it was made on, and a footer row with the publish time and a red delete pill. The
 * composable does not delete anything itself. Tapping the pill only sets the caller-owned
 * showDeleteDialog state, so the caller must show the confirmation and perform the deletion. Being
 * a ColumnScope extension, it can only be called inside a Column.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.network.dto.MyCommentDTO

@Composable
internal fun ColumnScope.MyCommentItemContent(
    comment: MyCommentDTO,
    showDeleteDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The comment text is capped at three lines and ends in an ellipsis, so long comments keep
        // every row compact.
        Text(
            text = comment.content,
            color = Color(0xFF333333),
            fontSize = 15.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            shape = RoundedCornerShape(6.dp),
            color = Color(0xFFF5F5F5)
        ) {
            // When post_exists is false, a fixed notice is shown instead and post_content is not
            // read.
            Text(
                text = if (comment.post_exists) comment.post_content else "原帖已删除",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                color = Color(0xFF999999),
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = comment.publish_time,
                color = Color(0xFF999999),
                fontSize = 12.sp
            )
            // The weighted spacer takes all leftover width in the Row, so the time stays at the
            // left and the delete pill sits at the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // A tap only sets showDeleteDialog to true and nothing here sets it back, so the
            // state's owner must reset it to false when the dialog closes.
            Surface(
                modifier = Modifier.clickable { showDeleteDialog.value = true },
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFFFF3B30)
            ) {
                Text(
                    text = "删除",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        }
    }
}
