/*
 * Renders the account field's placeholder: it asks for a phone number only when loginType is
 * exactly "phone", and for an ID for any other value.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class AccountPlaceholder(private val loginType: MutableState<String>) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, i: Int) {
		if ((i and 0xb) == 2 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}

		Text(if (loginType.value == "phone") "请输入手机号" else "请输入ID号")
	}
}
