/*
 * Renders the province picker as a fixed-height lazy list. Tapping a province selects it and
 * defaults the city to its first city and the district to that city's first district. The tap also
 * closes the province list and opens the city list. All selection and expansion flags are
 * MutableStates owned by the caller, so writes here recompose whatever reads them.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 省份列表（懒加载，固定高度）。 */
@Composable
internal fun RegionListContent(
    provinces: List<String>,
    maxRows: Int,
    rowHeight: Int,
    provinceData: Map<String, Map<String, List<String>>>,
    selectedProvince: MutableState<String>,
    selectedCity: MutableState<String>,
    selectedDistrict: MutableState<String>,
    provinceExpanded: MutableState<Boolean>,
    cityExpanded: MutableState<Boolean>,
    districtExpanded: MutableState<Boolean>,
) {
    // The Int from calcListHeightPx, built from maxRows, rowHeight and the province count, is
    // applied as dp. This fixes the column's height, so longer lists scroll inside it.
    val listHeight = calcListHeightPx(maxRows, rowHeight, provinces.size).dp
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .height(listHeight)
            .padding(vertical = 4.dp)
    ) {
        items(provinces) { province ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .clickable {
                        selectedProvince.value = province
                        // The city defaults to the province's first key in the map's iteration
                        // order. A missing province or an empty city map gives an empty string.
                        val city = provinceData[province]?.keys?.firstOrNull() ?: ""
                        selectedCity.value = city
                        // The district is looked up with the city just chosen, not the earlier
                        // selection. It falls back to an empty string in the same way.
                        val district = provinceData[province]?.get(city)?.firstOrNull() ?: ""
                        selectedDistrict.value = district
                        // Only the city list is left open; the district list stays closed until a
                        // city is picked.
                        provinceExpanded.value = false
                        cityExpanded.value = true
                        districtExpanded.value = false
                    },
                shape = RoundedCornerShape(8.dp),
                color = if (province == selectedProvince.value) Color(0xFF07C160) else Color.Transparent
            ) {
                Text(
                    text = province,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (province == selectedProvince.value) Color.White else Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = if (province == selectedProvince.value) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
