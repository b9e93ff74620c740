/*
 * Click handler for one city row: it stores the city, resets the district and changes which
 * dropdown is open.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

internal class CityClickAction(
    private val city: String,
    private val provinceData: Map<String, Map<String, List<String>>>,
    private val selectedCity: MutableState<String>,
    private val selectedProvince: MutableState<String>,
    private val selectedDistrict: MutableState<String>,
    private val cityExpanded: MutableState<Boolean>,
    private val provinceExpanded: MutableState<Boolean>,
    private val districtExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedCity.value = city
        // Looks the city up under the selected province. A missing province or city, or an empty
        // district list, gives an empty string.
        selectedDistrict.value = provinceData[selectedProvince.value]?.get(city)?.firstOrNull() ?: ""
        cityExpanded.value = false
        provinceExpanded.value = false
        districtExpanded.value = true
    }
}
