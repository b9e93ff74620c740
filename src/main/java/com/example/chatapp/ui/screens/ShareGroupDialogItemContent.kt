package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Renders one selectable share target row in the share-group dialog list. */
internal class ShareGroupDialogItemContent(
    private val items: List<CardShareTarget>,
    private val selectedTargets: MutableState<androidx.collection.LongSet>,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // The index must fall within items, or the list access throws.
        val target = this.items[index]
        // isGroup is true only for GROUP targets. The selection check and the click action get the
        // same selectedTargets state, so a change made through one row's action shows in every
        // row's selected flag.
        CardShareContactItem(
            title = target.name,
            avatarUrl = target.avatar,
            isGroup = target.type == CardShareType.GROUP,
            memberCount = target.memberCount,
            selected = shareGroupDialogIsSelected(this.selectedTargets, target),
            onClick = ShareGroupTargetAction(
                this.keyboardController,
                target,
                this.context,
                this.selectedTargets,
            ),
            composer = composer,
            changed = 0,
            changed1 = 0,
        )
    }
}
