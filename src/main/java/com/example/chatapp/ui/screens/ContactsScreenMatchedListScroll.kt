package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.distinctUntilChanged

// Forwards each change of the matched list's scrolling state to the keyboard collector.
suspend fun collectMatchedListScroll(matchedListState: LazyListState, keyboardController: SoftwareKeyboardController?) = snapshotFlow { matchedListState.isScrollInProgress }.distinctUntilChanged().collect(
            ContactsScreenScrollKeyboardCollector(keyboardController)
        )
