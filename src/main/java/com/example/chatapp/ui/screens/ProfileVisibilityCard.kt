/*
 * Wraps the profile-visibility section in a full-width white Card. Its invoke is an extension on
 * LazyItemScope, so it can only be called inside a lazy list item block. It passes all four
 * constructor values unchanged to ProfileVisibilityCardContent.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.chatapp.network.dto.UserSettingDTO
import kotlinx.coroutines.CoroutineScope

private class ProfileVisibilityCard(
    private val dto: UserSettingDTO?,
    private val scope: CoroutineScope,
    private val state: MutableState<UserSettingDTO?>,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            // The content's invoke is a member extension on ColumnScope, so with() supplies the
            // content object as dispatch receiver while the Card lambda supplies the ColumnScope.
            // A new content object is built on each recomposition.
            with(ProfileVisibilityCardContent(dto, scope, state, context)) {
                invoke()
            }
        }
    }
}
