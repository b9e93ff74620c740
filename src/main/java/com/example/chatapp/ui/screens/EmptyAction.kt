/*
 * A callback object that does nothing when it is invoked.
 */
package com.example.chatapp.ui.screens

internal object EmptyAction : () -> Unit { override fun invoke() {} }
