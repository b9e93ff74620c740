/*
 * Shows the districts as a LazyColumn with a fixed height, computed by calcListHeightPx from
 * maxRows, rowHeight and the district count. Each row's content comes from a DistrictItem built
 * from the same list and the shared district, province and city states.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The four MutableState objects come from the caller and go to DistrictItem unchanged.
 */
internal class RegionEditContentLazyList(
    private val districts: List<String>,
    private val maxRows: Int,
    private val rowHeight: Int,
    private val selectedDistrictDelegate: MutableState<String>,
    private val districtExpandedDelegate: MutableState<Boolean>,
    private val provinceExpandedDelegate: MutableState<Boolean>,
    private val cityExpandedDelegate: MutableState<Boolean>
) {

    /**
     * As an operator, invoke lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        val listHeightPx = calcListHeightPx(maxRows, rowHeight, districts.size)
        // Int.dp reads the number as dp directly, so a result of 240 becomes 240.dp at any screen
        // density.
        val listHeightDp = listHeightPx.dp

        // Padding comes after height, so its 4dp top and bottom fall inside the fixed height.
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(listHeightDp)
                .padding(horizontal = 0.dp, vertical = 4.dp),
        ) {
            // The count is districts.size, so an empty list shows no rows.
            items(
                count = districts.size,
                itemContent = DistrictItem(
                    items = districts,
                    selectedDistrict = selectedDistrictDelegate,
                    districtExpanded = districtExpandedDelegate,
                    provinceExpanded = provinceExpandedDelegate,
                    cityExpanded = cityExpandedDelegate
                )
            )
        }
    }
}
