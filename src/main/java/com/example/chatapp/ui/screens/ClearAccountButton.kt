/*
 * Shows a clear button only while the account text is non-empty; a tap empties the shared account
 * state, which removes the button on the next recomposition.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class ClearAccountButton(private val account: MutableState<String>) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, i: Int) {
		if ((i and 0xb) == 2 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}

		if (account.value.length > 0) {
			IconButton(onClick = { account.value = "" }, content = `ComposableSingletons$LoginScreenKt`.`lambda-1`)
		}
	}
}
