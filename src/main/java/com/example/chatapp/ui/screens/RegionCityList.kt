/*
 * Renders the cities of the current province as a fixed-height scrolling list, with the selected
 * city drawn green and bold. A tap writes the city and derives a default district from
 * provinceData for the selected province. It then switches the shared expanded flags so only the
 * district list stays open. These state holders are shared with the province and district lists.
 * selectedProvince must already hold a key of provinceData, or the lookup finds no districts.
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

// 市列表
@Composable
internal fun RegionCityList(
    cities: List<String>,
    maxRows: Int,
    rowHeight: Int,
    provinceData: Map<String, Map<String, List<String>>>,
    selectedCity: MutableState<String>,
    selectedProvince: MutableState<String>,
    selectedDistrict: MutableState<String>,
    cityExpanded: MutableState<Boolean>,
    provinceExpanded: MutableState<Boolean>,
    districtExpanded: MutableState<Boolean>
) {
    // Height comes from calcListHeightPx with maxRows, rowHeight and the city
    // count, and its result is applied as dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .height(calcListHeightPx(maxRows, rowHeight, cities.size).dp)
            .padding(vertical = 4.dp)
    ) {
        items(cities) { city ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .clickable {
                        // selectedCity is written first, but the district lookup below uses the
                        // tapped city directly rather than reading this state back.
                        selectedCity.value = city
                        // 更新区县列表
                        val provinceCities = provinceData[selectedProvince.value] ?: emptyMap()
                        val newDistricts = provinceCities[city] ?: emptyList()
                        // With districts ["全部", "A"] the result is "全部", and with ["A", "B"] it is
                        // "A". An unknown province or city gives an empty list, which also falls
                        // back to "全部".
                        selectedDistrict.value = if (newDistricts.isNotEmpty() && newDistricts[0] != "全部") {
                            newDistricts[0]
                        } else "全部"
                        // 收起市列表，展开区列表
                        cityExpanded.value = false
                        // Province is closed here as well, so after the tap the district list is
                        // the only one left open.
                        provinceExpanded.value = false
                        districtExpanded.value = true
                    },
                shape = RoundedCornerShape(8.dp),
                color = if (city == selectedCity.value) Color(0xFF07C160) else Color.Transparent
            ) {
                Text(
                    text = city,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    fontSize = 15.sp,
                    fontWeight = if (city == selectedCity.value) FontWeight.Bold else FontWeight.Normal,
                    color = if (city == selectedCity.value) Color.White else Color(0xFF333333)
                )
            }
        }
    }
}
