/*
 * Draws one city name as text. It is white and bold when it equals the selected city, and dark
 * gray and normal weight otherwise.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CityLabel(
    private val city: String,
    private val selectedCity: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = city,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (city == selectedCity.value) Color.White else Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = if (city == selectedCity.value) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
