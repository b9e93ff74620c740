/*
 * Draws the full-width red remove button for the member-removal screen. A click with a non-empty
 * selection and no removal in progress sets isRemoving and launches removeSelectedMembers in the
 * given scope. That call receives the shared selection and isRemoving state along with groupId,
 * context and the success callback. The label reads the same two states.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectMemberForRemoveScreenRowContent(
    private val selectedIds: MutableState<Set<String>>,
    private val isRemoving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val groupId: String,
    private val context: Context,
    private val onRemoveSuccess: (List<String>) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The enabled flag greys the button out under the same two conditions that the onClick
            // guard checks. The guard still covers a click that lands before recomposition picks
            // up the new state.
            Button(
                onClick = Button@ {
                    // Ignore clicks while nothing is selected or a removal is already running
                    val currentSelected = selectedIds.value
                    if (currentSelected.isEmpty() || isRemoving.value) {
                        return@Button
                    }
                    // Set synchronously before launching, so a second click that arrives before
                    // the coroutine starts is rejected by the check above.
                    isRemoving.value = true
                    // The coroutine runs in the caller's scope, so it is cancelled along with that
                    // scope, and the click handler returns without waiting for it.
                    scope.launch {
                        removeSelectedMembers(groupId, context, onRemoveSuccess, selectedIds, isRemoving)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                enabled = selectedIds.value.isNotEmpty() && !isRemoving.value,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF3B30),
                    disabledContainerColor = Color(0xFFCCCCCC)
                ),
                content = { RemoveButtonLabel(isRemoving, selectedIds) }
            )
        }
    }
}
