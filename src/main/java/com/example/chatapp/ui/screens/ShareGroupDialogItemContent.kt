/*
 * Builds one row of the share-target list and toggles that target in a shared selection. The row
 * looks up the target at an index, gets its checked state from shareGroupDialogIsSelected, and
 * uses a ShareGroupTargetAction as its click handler. The row and the action share one
 * MutableState list, and each toggle assigns a new list to it.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Renders one selectable share target row in the share-group dialog list. */
internal class ShareGroupDialogItemContent(
    private val items: List<CardShareTarget>,
    private val selectedTargets: MutableState<List<CardShareTarget>>,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val target = this.items[index]
        CardShareContactItem(
            name = target.name,
            avatar = target.avatar,
            isGroup = target.type == CardShareType.GROUP,
            memberCount = target.memberCount,
            isChecked = shareGroupDialogIsSelected(this.selectedTargets, target),
            onClick = ShareGroupTargetAction(
                this.keyboardController,
                target,
                this.context,
                this.selectedTargets,
            ),
        )
    }
}

/**
 * Matches on both id and type, so a contact and a group with the same id are separate targets.
 */
internal fun shareGroupDialogIsSelected(selectedTargets: MutableState<List<CardShareTarget>>, target: CardShareTarget): Boolean =
    selectedTargets.value.any { it.id == target.id && it.type == target.type }

/** 点选/取消一个分享目标；最多 9 个，第 10 个提示后不选 */
internal class ShareGroupTargetAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val target: CardShareTarget,
    private val context: Context,
    private val selectedTargets: MutableState<List<CardShareTarget>>,
) : () -> Unit {
    override fun invoke() {
        // Hides the keyboard on every tap, including taps the limit rejects.
        keyboardController?.hide()
        if (shareGroupDialogIsSelected(selectedTargets, target)) {
            // Builds a new list instead of mutating, so assigning value notifies readers.
            selectedTargets.value = selectedTargets.value.filter { !(it.id == target.id && it.type == target.type) }
        } else if (selectedTargets.value.size >= 9) {
            // With nine already selected, a tenth tap only shows this message and leaves the
            // selection unchanged.
            Toast.makeText(context, "单次最多分享9个好友/群", Toast.LENGTH_SHORT).show()
        } else {
            // Appends at the end, so the list keeps the order of selection.
            selectedTargets.value = selectedTargets.value + target
        }
    }
}
