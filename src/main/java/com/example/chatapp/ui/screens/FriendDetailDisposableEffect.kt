/*
 * Wires a Compose DisposableEffect to a LifecycleOwner: it must be called inside a
 * DisposableEffect block, and the result it returns ties observer removal to that effect's
 * disposal. On each resume it hands loadFriendDetail the same MutableState holders that the detail
 * composables read, such as remark and isFriendLocal.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.chatapp.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Observes the owner's lifecycle and reloads the friend's details when it resumes.
 * The observer is removed again when the effect is disposed.
 */
fun DisposableEffectScope.friendDetailEffect(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    friend: User,
    isSelf: Boolean,
    isFriendLocal: MutableState<Boolean>,
    chatId: MutableState<String>,
    remark: MutableState<String>,
    isPinned: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    isBlacklist: MutableState<Boolean>,
    addFriendState: MutableState<AddFriendButtonState>
): DisposableEffectResult {
    // The event source is ignored and only ON_RESUME acts; an observer added while the owner is
    // already resumed is sent the catch-up events up to ON_RESUME, so a load also runs right after
    // attaching.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Each resume launches a separate coroutine in the caller's scope, and a load still
            // running from an earlier resume is not cancelled here.
            scope.launch {
                loadFriendDetail(
                    friend,
                    isSelf,
                    isFriendLocal,
                    chatId,
                    remark,
                    isPinned,
                    isMuted,
                    isBlacklist,
                    addFriendState
                )
            }
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it, and the states it captures, from staying on the
    // lifecycle after the effect leaves composition or restarts.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
