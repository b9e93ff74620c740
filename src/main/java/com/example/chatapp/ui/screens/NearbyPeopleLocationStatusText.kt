/*
 * Chooses one of three location-status messages from the permission flag and the current
 * coordinates, then shows it as small brown text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class NearbyPeopleLocationStatusText(
    private val hasLocationPermission: MutableState<Boolean>,
    private val lat: MutableState<Double>,
    private val lng: MutableState<Double>
) {
    @Composable
    operator fun invoke() {
        // The branches are tested in order, so missing permission wins even when coordinates are
        // set. Any reading of exactly 0.0, 0.0 shows the "locating…" message.
        val status = when {
        !hasLocationPermission.value -> "未授予定位权限，请开启定位权限后查看附近的人"
        lat.value == 0.0 && lng.value == 0.0 -> "正在定位中…请确保已开启GPS/网络定位"
        else -> "已获取定位，位置信息仅用于显示距离"
        }
        Text(status, modifier = Modifier.padding(12.dp), color = Color(0xFF8D6E63), fontSize = 12.sp)
    }
}
