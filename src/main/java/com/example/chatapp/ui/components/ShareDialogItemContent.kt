/*
 * Renders one share-target row by index. It looks up the target, shows it through
 * PostShareContactItem with selection read from the shared selectedTargets state, and passes a
 * click handler built from that same state, the keyboard controller and the context.
 */
package com.example.chatapp.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

// Renders the share target row at a given lazy list index.
class ShareDialogItemContent(
    private val items: List<PostShareTarget>,
    private val selectedTargets: MutableState<List<PostShareTarget>>,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws; the lazy list has to be sized
        // from this same list.
        val target = items[index]
        PostShareContactItem(
            name = target.name,
            avatarUrl = target.avatar,
            isGroup = target.type == PostShareTargetType.GROUP,
            memberCount = target.memberCount,
            isSelected = selectedTargets.value.any {
                // A target counts as selected only when both type and id match, so a group and a
                // contact with the same id stay distinct.
                it.type == target.type && it.id == target.id
            },
            onClick = ShareDialogTargetClick(
                keyboardController = keyboardController,
                target = target,
                context = context,
                selectedTargets = selectedTargets
            )
        )
    }
}
