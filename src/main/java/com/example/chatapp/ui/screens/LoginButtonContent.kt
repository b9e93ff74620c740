/*
 * Fills the login button's row with a small white progress spinner while isLoading is true, and
 * with the bold login caption otherwise.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LoginButtonContent(private val isLoading: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
	override fun invoke(scope: RowScope, composer: Composer, i: Int) {
		// When the change flags in i allow it and the composer is skipping, the group ends without
		// emitting content.
		if ((i and 0x51) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}

		// Because isLoading is read here, flipping it recomposes this content and swaps the
		// spinner and caption inside the same button.
		if (isLoading.value) {
			CircularProgressIndicator(
				modifier = Modifier.size(20.dp),
				color = Color.White,
				strokeWidth = 2.dp,
			)
		} else {
			Text("登录", fontSize = 16.sp, fontWeight = FontWeight.Bold)
		}
	}
}
