/*
 * Updates the region picker after a province is picked. It sets default city and district values
 * and opens only the city dropdown.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

// 選擇省份後重設城市與區縣為該省的第一項，並展開城市列表
private fun RegionProvinceChangeAction(
    province: String,
    provinceData: Map<String, Map<String, List<String>>>,
    selectedProvince: MutableState<String>,
    selectedCity: MutableState<String>,
    selectedDistrict: MutableState<String>,
    provinceExpanded: MutableState<Boolean>,
    cityExpanded: MutableState<Boolean>,
    districtExpanded: MutableState<Boolean>
) {
    selectedProvince.value = province
    selectedCity.value = provinceData[province]?.keys?.firstOrNull() ?: ""
    // The district is the first entry of the first city's list, matching the city chosen above. An
    // unknown province gives empty strings.
    selectedDistrict.value = provinceData[province]?.values?.firstOrNull()?.firstOrNull() ?: ""
    provinceExpanded.value = false
    cityExpanded.value = true
    districtExpanded.value = false
}
