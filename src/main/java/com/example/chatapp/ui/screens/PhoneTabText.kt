/*
 * Draws the caption for the phone login tab, the counterpart of IdTabText, and highlights it when
 * loginType equals "phone".
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PhoneTabText(private val loginType: MutableState<String>) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, i: Int) {
		if ((i and 0xb) == 2 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}

		// Only the exact value "phone" gives white bold text. Any other value, including "id",
		// gives the fixed color at normal weight, so with either value exactly one tab looks
		// selected.
		Text(
			text = "手机号登录",
			modifier = Modifier.padding(vertical = 10.dp),
			color = if (loginType.value == "phone") Color.White else Color(0xFF666666),
			fontSize = 14.sp,
			fontWeight = if (loginType.value == "phone") FontWeight.Bold else FontWeight.Normal,
			textAlign = TextAlign.Center,
		)
	}
}
