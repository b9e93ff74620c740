/*
 * Draws the full-width red confirm button that removes admin rights from the selected users. On
 * click it sets the shared isSubmitting flag, if at least one id is selected and no run is active.
 * It then calls UserRepository.removeGroupAdmin in the supplied scope for each selected id and
 * keeps the ids whose call returned Result.Success. Finally it clears the flag, shows a toast with
 * the count and passes the kept ids to onRemoveAdminSuccess. The same two states set the button's
 * enabled state and its label.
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
 * 创建移除管理员的底部按钮
 */
internal class RemoveGroupAdminRowContent(
    private val selectedIds: MutableState<Set<String>>,
    private val isSubmitting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val groupId: String,
    private val context: Context,
    private val onRemoveAdminSuccess: (List<String>) -> Unit
) {

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                onClick = {
                    if (selectedIds.value.isNotEmpty() && !isSubmitting.value) {
                        // The flag is set before launching, so later taps fail the check above and
                        // the button disables on the next recomposition.
                        isSubmitting.value = true
                        scope.launch {
                            var successCount = 0
                            val succeededIds = mutableListOf<String>()
                            // Ids are handled one at a time in set order. With {a, b, c} and only
                            // b failing, succeededIds ends as [a, c] and successCount as 2.
                            for (userId in selectedIds.value) {
                                val removeResult = UserRepository.removeGroupAdmin(groupId, userId)
                                when (removeResult) {
                                    is Result.Success -> {
                                        // successCount always matches succeededIds.size. An error
                                        // result adds to neither.
                                        successCount++
                                        succeededIds.add(userId)
                                    }
                                    is Result.Error -> {}
                                }
                            }
                            // The flag is cleared only after every selected id has been handled,
                            // so the busy label stays for the whole batch.
                            isSubmitting.value = false
                            Toast.makeText(context, "已移除${successCount}位管理员", Toast.LENGTH_SHORT).show()
                            // Receives only the ids counted as successful.
                            onRemoveAdminSuccess(succeededIds)
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = selectedIds.value.isNotEmpty() && !isSubmitting.value,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF3B30),
                    disabledContainerColor = Color(0xFFCCCCCC)
                )
            ) {
                // The label shows the selection size, so three ticked members end the confirm text
                // with (3). During submission it switches to the busy text instead.
                Text(
                    text = if (isSubmitting.value) "处理中..." else "确定移除 (${selectedIds.value.size})",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
