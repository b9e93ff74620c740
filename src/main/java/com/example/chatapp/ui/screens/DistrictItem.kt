/*
 * Builds the row content for each index of a lazy district list. Each row reads its district from
 * items. The row is highlighted when its district equals selectedDistrict. Clicking a row stores
 * that district and closes all three region dropdowns.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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

internal fun DistrictItem(items: List<String>, selectedDistrict: MutableState<String>, districtExpanded: MutableState<Boolean>, provinceExpanded: MutableState<Boolean>, cityExpanded: MutableState<Boolean>): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val district = items[index]
        val regionDistrictBgLambda = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
        val regionDistrictClickLambda = remember(district) { { selectedDistrict.value = district; districtExpanded.value = false; provinceExpanded.value = false; cityExpanded.value = false } }
        Surface(modifier = regionDistrictBgLambda.clickable(onClick = regionDistrictClickLambda), shape = RoundedCornerShape(8.dp), color = if (district == selectedDistrict.value) Color(0xFF07C160) else Color.Transparent) {
            Text(text = district, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontSize = 15.sp, fontWeight = if (district == selectedDistrict.value) FontWeight.Bold else FontWeight.Normal, color = if (district == selectedDistrict.value) Color.White else Color(0xFF333333))
        }
    }
