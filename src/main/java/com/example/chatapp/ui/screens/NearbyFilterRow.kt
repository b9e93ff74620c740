/*
 * Draws a filter bar for the nearby-users list, with three gender chips on the left and an
 * age-filter entry on the right. A chip click stores its label in selectedGender, raises loading
 * and calls scope.loadNearby with a gender value, the age bounds and the coordinates. Its callback
 * stores the list in nearbyUsers, copies it into NearbyCache and lowers loading. The age entry
 * only sets showFilterDialog.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/**
 * Every value is a caller-owned MutableState, so writes here recompose all readers of the same
 * holders; minAge and maxAge are passed through as unparsed strings.
 */
@Composable
internal fun NearbyFilterRow(
    selectedGender: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    minAge: MutableState<String>,
    maxAge: MutableState<String>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    nearbyUsers: MutableState<List<NearbyUserDTO>>,
    showFilterDialog: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧：性别过滤
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A chip counts as selected when selectedGender equals its display label, so
            // selectedGender must hold labels rather than query values.
            NearbyFilterChip("全部", selectedGender.value == "全部", onClick = {
                selectedGender.value = "全部"
                loading.value = true
                scope.loadNearby("全部", minAge.value, maxAge.value, lat.value, lng.value) { list ->
                    nearbyUsers.value = list
                    // lat and lng are read when the callback runs, so the cache gets the
                    // coordinates current at that moment, not necessarily those sent with the
                    // request.
                    NearbyCache.update(list, lat.value, lng.value)
                    // This callback is the only place in this row that resets loading.
                    loading.value = false
                }
            })
            Spacer(Modifier.size(8.dp))
            // The selection key is the label "男生", but the query sends "男", so a change to either
            // must keep the pair in step.
            NearbyFilterChip("男生", selectedGender.value == "男生", onClick = {
                selectedGender.value = "男生"
                loading.value = true
                scope.loadNearby("男", minAge.value, maxAge.value, lat.value, lng.value) { list ->
                    nearbyUsers.value = list
                    NearbyCache.update(list, lat.value, lng.value)
                    loading.value = false
                }
            })
            Spacer(Modifier.size(8.dp))
            // The same split applies here, with the label "女生" for selection and "女" for the
            // query.
            NearbyFilterChip("女生", selectedGender.value == "女生", onClick = {
                selectedGender.value = "女生"
                loading.value = true
                scope.loadNearby("女", minAge.value, maxAge.value, lat.value, lng.value) { list ->
                    nearbyUsers.value = list
                    NearbyCache.update(list, lat.value, lng.value)
                    loading.value = false
                }
            })
        }

        // 右侧：年龄筛选入口
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.clickable { showFilterDialog.value = true }
        ) {
            // Color.Unspecified keeps the drawable's own colors instead of tinting it.
            Icon(
                painter = painterResource(id = R.drawable.ic_filter),
                contentDescription = "筛选",
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified
            )
            Text("年龄筛选", modifier = Modifier.padding(start = 4.dp), color = Color(0xFF07C160), fontSize = 13.sp)
        }
    }
}
