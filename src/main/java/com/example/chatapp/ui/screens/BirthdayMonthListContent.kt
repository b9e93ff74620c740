/*
 * Shows a fixed-height, scrollable list of month numbers where tapping a row writes that month
 * into the shared selectedMonth state. The caller owns both the scroll state and the selection, so
 * it can scroll the list and read the chosen month. Each row reads selectedMonth.value, so any
 * write recomposes the rows and moves the highlight to the new month.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 生日編輯中的月份選擇列表，點擊即選中該月份
@Composable
internal fun BirthdayMonthListContent(
    monthListState: LazyListState,
    months: List<Int>,
    selectedMonth: MutableState<Int>
) {
    // At 176dp the column shows only part of the list, so the caller can use monthListState to
    // bring a month into view.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .height(176.dp)
            .padding(vertical = 4.dp),
        state = monthListState
    ) {
        // Items have no key, so rows are tracked by position. remember(month) keeps one click
        // lambda per month across recompositions instead of building a new one each time.
        items(months) { month ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 2.dp)
                    .clickable(onClick = remember(month) { { selectedMonth.value = month } }),
                shape = RoundedCornerShape(8.dp),
                color = if (month == selectedMonth.value) {
                    // Only the row whose value equals selectedMonth.value gets the green fill. For
                    // example, after tapping 5, row 5 turns green and the old row clears.
                    Color(0xFF07C160)
                } else {
                    // A transparent background keeps unselected rows the same size and still
                    // clickable, with only the fill removed.
                    Color.Transparent
                }
            ) {
                BirthdayMonthItemContent(month = month, selectedMonth = selectedMonth)
            }
        }
    }
}
