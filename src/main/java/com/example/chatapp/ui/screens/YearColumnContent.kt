/*
 * Shows a fixed-height scrolling list of years, with scrolling driven by the caller's
 * LazyListState. Tapping a row writes its year into the shared selectedYear state. The selected
 * row gets a green rounded background and bold white text, and the other rows stay transparent
 * with dark gray text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun YearColumnContent(yearListState: LazyListState, years: List<Int>, selectedYear: MutableState<Int>) {
  // The 176dp height keeps scrolling inside this box, and the state passed in lets the caller read
  // or set the scroll position.
  LazyColumn(modifier = Modifier.fillMaxWidth().height(176.dp).padding(vertical = 4.dp), state = yearListState) {
    // A null key and a null content type mean rows are tracked only by their position.
    items(years.size, null, { null }) { index ->
      val year = years[index]
      // remember(year) keeps the click lambda, rebuilding it only when this row's year changes.
      Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp).clickable(onClick = remember(year) { { selectedYear.value = year } }), shape = RoundedCornerShape(8.dp), color = if (year == selectedYear.value) Color(0xFF07C160) else Color.Transparent) {
        Text(text = "${year}年", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = if (year == selectedYear.value) Color.White else Color(0xFF333333), fontSize = 16.sp, fontWeight = if (year == selectedYear.value) FontWeight.Bold else FontWeight.Normal)
      }
    }
  }
}
