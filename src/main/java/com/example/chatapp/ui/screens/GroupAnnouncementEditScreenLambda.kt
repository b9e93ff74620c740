/*
 * Renders the bottom action row of a group-announcement editor as a class whose invoke() is
 * composable, holding everything the row needs as constructor fields. The isSaving and
 * announcement MutableState holders are shared with the caller and read during composition to
 * decide whether saving is allowed. Cancel only calls onBack, while Save hands the same holders,
 * groupId, onSaveSuccess and context to doSave.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import kotlinx.coroutines.CoroutineScope

// Composable lambda
internal class GroupAnnouncementEditScreenLambda(
    private val onBack: () -> Unit,
    private val maxLength: Int,
    private val isSaving: MutableState<Boolean>,
    private val announcement: MutableState<String>,
    private val scope: CoroutineScope,
    private val groupId: String,
    private val onSaveSuccess: (String) -> Unit,
    private val context: Context
) {
    /**
     * Reading isSaving.value and announcement.value here makes Compose recompose the row when
     * either changes, so the Save button's enabled state follows typing and saving.
     */
    @Composable
    operator fun invoke() {
        // Both buttons use weight(1f), so they split the width left after padding and the 12dp gap
        // equally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 取消按钮（次要按钮）
            Button(
                onClick = { onBack() },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF5F5F5)
                )
            ) {
                // Cancel stays enabled even while a save is running, because its onClick only
                // invokes onBack.
                Text(
                    text = "取消",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // 保存按钮（主要按钮）
            val isSaveEnabled = !isSaving.value && announcement.value.length <= maxLength

            // With maxLength 500, a 501-character announcement disables Save, while 500 characters
            // or an empty text enables it unless isSaving is true.
            Button(
                onClick = {
                    doSave(
                        maxLength,
                        scope,
                        isSaving,
                        announcement,
                        groupId,
                        onSaveSuccess,
                        context
                    )
                },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                enabled = isSaveEnabled,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFCCCCCC)
                )
            ) {
                // The label takes the content color the Button provides, so its color also follows
                // the enabled state.
                Text(
                    text = "保存",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
