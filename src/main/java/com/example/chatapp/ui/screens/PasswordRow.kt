/*
 * Builds the password field's trailing controls as a row of icon buttons driven by two shared
 * states. A clear button appears only while the password is non-empty, and a visibility button is
 * always shown.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R

internal class PasswordRow(
	private val password: MutableState<String>,
	private val passwordVisible: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, i: Int) {
		if ((i and 0xb) == 2 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}

		Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
			// With an empty password the clear button is left out, so the visibility toggle stands
			// alone at the start of the row.
			if (password.value.length > 0) {
				IconButton(onClick = { password.value = "" }, content = `ComposableSingletons$LoginScreenKt`.`lambda-4`)
			}

			// The icon and its description both read passwordVisible. When it is true, the
			// open-eye icon and the hide description show, and a tap sets it to false.
			IconButton(
				onClick = { passwordVisible.value = !passwordVisible.value },
				content = {
					Icon(
						painter = painterResource(
							if (passwordVisible.value) R.drawable.ic_eye_open else R.drawable.ic_eye_close,
						),
						contentDescription = if (passwordVisible.value) "隐藏密码" else "显示密码",
						modifier = Modifier.size(20.dp),
						tint = Color.Unspecified,
					)
				},
			)
		}
	}
}
