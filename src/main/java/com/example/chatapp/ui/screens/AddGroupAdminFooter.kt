/*
 * Renders the bottom confirm button that adds each selected member as an admin of groupId, with
 * one repository call per id. The button shares selectedIds and isSubmitting with the rest of the
 * screen. It stays disabled while nothing is selected or a submission is running. After the loop
 * it clears isSubmitting, shows a toast with the success count and passes the successful ids to
 * onAddAdminSuccess.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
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
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 新增群管理员屏：底部「确定添加」按钮区
 */
internal class AddGroupAdminFooter(
    private val selectedIds: MutableState<Set<String>>,
    private val isSubmitting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val groupId: String,
    private val context: Context,
    private val onAddAdminSuccess: (List<String>) -> Unit,
) {

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With 3 ids selected and no submission running, the button is enabled; an empty
            // selection or a running submission disables it.
            val enabled = selectedIds.value.isNotEmpty() && !isSubmitting.value
            Button(
                onClick = {
                    if (selectedIds.value.isNotEmpty() && !isSubmitting.value) {
                        // The condition is checked again inside onClick because a tap can arrive
                        // before recomposition applies enabled = false. Setting the flag before
                        // launching disables the button and switches the label for the whole loop.
                        isSubmitting.value = true
                        scope.launch {
                            var success = 0
                            var fail = 0
                            val addedIds = mutableListOf<String>()
                            // The selection is read when the coroutine starts, and ids are
                            // processed one after another, since each call returns before the next
                            // id is tried.
                            selectedIds.value.forEach { userId ->
                                when (val r = UserRepository.addGroupAdmin(groupId, userId)) {
                                    is Result.Success -> {
                                        // Only successful ids are recorded. For example, with 3
                                        // ids where one fails, addedIds holds 2 and the toast
                                        // reads 已添加2位管理员.
                                        success++
                                        addedIds.add(userId)
                                    }
                                    is Result.Error -> fail++
                                }
                            }
                            // The flag is cleared before the toast and the callback, which enables
                            // the button again if the selection is still non-empty.
                            isSubmitting.value = false
                            Toast.makeText(
                                context,
                                "已添加${success}位管理员",
                                Toast.LENGTH_SHORT,
                            ).show()
                            // Receives only the ids whose request succeeded.
                            onAddAdminSuccess(addedIds)
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = enabled,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFCCCCCC),
                ),
            ) {
                // The label shows the current selection size, for example 确定添加 (3), or 处理中...
                // while submitting.
                Text(
                    text = if (isSubmitting.value) "处理中..." else "确定添加 (${selectedIds.value.size})",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
