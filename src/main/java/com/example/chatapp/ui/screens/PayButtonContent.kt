/*
 * Shows the pay button's inner content: a small white spinner while an order is loading or paying,
 * otherwise the bold white price label.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 支付按钮内容
@Composable
internal fun RowScope.PayScreenButtonContent(planPrice: String, isLoading: MutableState<Boolean>, isPaying: MutableState<Boolean>) {
    // Either flag alone hides the price, so the label only appears when both are false.
    if (isLoading.value || isPaying.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // The price string is inserted as given after a yen sign, with no formatting here.
        Text(
            text = "确认支付 \u00a5$planPrice",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
