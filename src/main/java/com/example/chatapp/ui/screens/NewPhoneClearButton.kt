/*
 * Holds the new-phone text state and, when invoked like a function inside a composable, draws a
 * small clear icon button that empties that state on tap.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class NewPhoneClearButton(
    private val newPhoneState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
                        // The button is drawn only while there is text; once a tap sets the value
                        // to empty, the next recomposition removes it.
                        if (newPhoneState.value.isNotEmpty()) {
                            IconButton(onClick = { newPhoneState.value = "" }) { Icon(Icons.Default.Clear, null, tint = Color(0xFF9CA3AF), modifier = Modifier.size(18.dp)) }
                        }
    }
}
