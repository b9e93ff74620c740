/*
 * Builds one row of a lazy forward-target list: the item at the index is cast to ForwardTarget and
 * shown as a contact entry whose checked state comes from the shared selectedTargets list. Tapping
 * hides the keyboard, then applies the selection rules and either changes that list or shows a
 * toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.SoftwareKeyboardController

private class ItemContent(
    private val items: List<*>,
    private val selectedTargets: SnapshotStateList<ForwardTarget>,
    private val keyboardController: SoftwareKeyboardController,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            // Every element of items must be a ForwardTarget, or this cast throws
            // ClassCastException.
            val target = items[index] as ForwardTarget
            ForwardContactItem(
                name = target.name,
                avatar = target.avatar,
                isGroup = target.type == ForwardTargetType.GROUP,
                memberCount = target.memberCount,
                isSelected = selectedTargets.any { it.id == target.id && it.type == target.type },
                onToggle = {
                    keyboardController.hide()
                    val isGroup = target.type == ForwardTargetType.GROUP
                    val hasFriendSelected = selectedTargets.any { it.isFriend }
                    val isFriendTarget = target.isFriend || selectedTargets.any { it.id == target.id && it.type == target.type }

                    if (!isGroup && !isFriendTarget && selectedTargets.isNotEmpty()) {
                        // Reached when a non-group target that is neither a friend nor already
                        // chosen is tapped while anything is selected.
                        Toast.makeText(context, "只能选择单个好友", Toast.LENGTH_SHORT).show()
                    } else if (!isGroup && hasFriendSelected && selectedTargets.none { it.id == target.id }) {
                        // Reached when a non-group target whose id is not yet chosen is tapped
                        // while a friend is already selected, so at most one friend stays in the
                        // list.
                        Toast.makeText(context, "只能选择单个好友", Toast.LENGTH_SHORT).show()
                    } else {
                        // Entries match on both id and type, so a friend and a group that share an
                        // id count as different targets.
                        val exists = selectedTargets.any { it.id == target.id && it.type == target.type }
                        if (exists) {
                            selectedTargets.removeAll { it.id == target.id && it.type == target.type }
                        } else {
                            // The cap of 9 matches the header's limit: with 9 chosen, a tenth add
                            // is refused, while deselecting is never blocked.
                            if (selectedTargets.size >= 9) {
                                Toast.makeText(context, "最多选择9个", Toast.LENGTH_SHORT).show()
                            } else {
                                selectedTargets.add(target)
                            }
                        }
                    }
                }
            )
        }
    }
}
