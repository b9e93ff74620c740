/*
 * Serves as the click handler for a share target row: each call hides the soft keyboard if one is
 * present, then toggles that item in the shared selection.
 */
package com.example.chatapp.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * 点击好友/群条目：先隐藏键盘，再切换该条目的选中状态。
 */
internal class ShareDialogToggleClick(
    val keyboardController: SoftwareKeyboardController?,
    val item: PostShareTarget,
    val context: Context,
    val selectedTargets: MutableState<List<PostShareTarget>>
) : () -> Unit {
    override fun invoke() {
        keyboardController?.hide(); toggleSelection(context, selectedTargets, item)
    }
}
