/*
 * Renders the account field's label, reading loginType so it switches between phone-number and ID
 * wording whenever that state changes.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class AccountLabel(private val loginType: MutableState<String>) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, i: Int) {
		if ((i and 0xb) == 2 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}

		Text(if (loginType.value == "phone") "手机号" else "ID号")
	}
}
