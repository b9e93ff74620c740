/*
 * Adapts five captured values into a one-argument Kotlin function for receiving a picked avatar.
 * The constructor stores a coroutine scope, a context and three mutable states. Each invoke casts
 * its argument to Uri and forwards it, with the stored values, to
 * CreateGroupScreenKt.onAvatarPicked, returning that call's result.
 */
package com.example.chatapp.ui.screens;

import android.content.Context;
import android.net.Uri;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

public final class CreateGroupScreenKtExternalSyntheticLambda1 implements Function1 {
    public final CoroutineScope scope;
    public final MutableState firstState;
    public final Context context;
    public final MutableState secondState;
    public final MutableState thirdState;

    public CreateGroupScreenKtExternalSyntheticLambda1(CoroutineScope coroutineScope, MutableState mutableState, Context context, MutableState mutableState2, MutableState mutableState3) {
        this.scope = coroutineScope;
        this.firstState = mutableState;
        this.context = context;
        this.secondState = mutableState2;
        this.thirdState = mutableState3;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // A null argument passes the cast unchanged, while any non-Uri object throws
        // ClassCastException before onAvatarPicked runs.
        return CreateGroupScreenKt.onAvatarPicked(this.scope, this.firstState, this.context, this.secondState, this.thirdState, (Uri) obj);
    }
}
