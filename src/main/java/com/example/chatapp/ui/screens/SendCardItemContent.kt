/*
 * Renders one row of a lazy list of share targets: the target at the given index becomes a contact
 * item, and both its selection check and its click handler receive the shared selectedTargets
 * state.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SendCardItemContent(
    private val items: List<CardShareTarget>,
    private val selectedTargets: MutableState<List<CardShareTarget>>,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // isGroup is true only when the target's type equals CardShareType.GROUP.
        CardShareContactItem(
            name = item.name,
            avatar = item.avatar,
            isGroup = item.type == CardShareType.GROUP,
            memberCount = item.memberCount,
            isSelected = isSelected(selectedTargets, item),
            onClick = SendCardTargetClick(keyboardController, item, context, selectedTargets)
        )
    }
}
