/*
 * Renders the card body shown when location permission is denied: a bold notice, an explanation
 * and one action button, all switching on needGoToSettings. When that flag is true, the button
 * opens the app settings. Otherwise it passes every state holder it holds to
 * requestLocationPermission to ask again. The class only keeps the references it was built with,
 * and the state objects belong to whoever constructs it.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.network.dto.NearbyUserDTO

/**
 * 定位权限被拒绝时卡片内的内容：提示文字，以及前往设置或重新申请定位权限的按钮。
 */
internal class PermissionDeniedContent(
    private val needGoToSettings: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val activity: android.app.Activity?,
    private val permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val hasLocationPermission: androidx.compose.runtime.MutableState<Boolean>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val lat: androidx.compose.runtime.MutableState<Double>,
    private val lng: androidx.compose.runtime.MutableState<Double>,
    private val selectedGender: androidx.compose.runtime.MutableState<String?>,
    private val minAge: androidx.compose.runtime.MutableState<String>,
    private val maxAge: androidx.compose.runtime.MutableState<String>,
    private val nearbyUsers: androidx.compose.runtime.MutableState<List<NearbyUserDTO>>,
    private val friendIds: Set<String>,
    private val sentRequestIds: Set<String>,
    private val permissionDenied: androidx.compose.runtime.MutableState<Boolean>,
    private val permissionCallbackReceived: androidx.compose.runtime.MutableState<Boolean>
) {
    /**
     * Called inside the card's content. This lays out its own padded Column.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // Each local shadows the property of the same name and holds the same reference, so the
        // body below reads and passes these locals.
        val needGoToSettings = needGoToSettings
        val context = context
        val scope = scope
        val activity = activity
        val permissionLauncher = permissionLauncher
        val hasLocationPermission = hasLocationPermission
        val loading = loading
        val lat = lat
        val lng = lng
        val selectedGender = selectedGender
        val minAge = minAge
        val maxAge = maxAge
        val nearbyUsers = nearbyUsers
        val friendIds = friendIds
        val sentRequestIds = sentRequestIds
        val permissionDenied = permissionDenied
        val permissionCallbackReceived = permissionCallbackReceived
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = "定位权限被拒绝",
                fontSize = 14.sp,
                color = Color(0xFFFF3B30),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
            // Reading needGoToSettings.value during composition means a change to the flag
            // recomposes this card and swaps the settings hint for the default-location
            // explanation.
            androidx.compose.material3.Text(
                text = if (needGoToSettings.value) "系统已不再弹出权限请求，请点击下方按钮前往设置，在「权限管理」中开启定位权限后返回本页面。" else "无法获取您的精确位置，将使用默认位置展示附近用户。如需精确距离，请授予定位权限。",
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 12.sp,
                color = Color(0xFF666666)
            )

            // The click lambda reads the flag when clicked, so it follows the current value even
            // before recomposition. The label is given the same state holder.
            androidx.compose.material3.TextButton(
                onClick = {
                    if (needGoToSettings.value) {
                        // Once the system stops showing the permission prompt, this button offers
                        // only the app settings screen.
                        goToAppSettings(context)
                    } else {
                        // Passes every held value in the order requestLocationPermission declares;
                        // friendIds and sentRequestIds go as plain sets, not state holders.
                        requestLocationPermission(context, scope, activity, permissionLauncher, hasLocationPermission, loading, lat, lng, selectedGender, minAge, maxAge, nearbyUsers, friendIds, sentRequestIds, permissionDenied, needGoToSettings, permissionCallbackReceived)
                    }
                },
                content = { with(NearbyPermissionButtonLabel(needGoToSettings)) { invoke() } }
            )
        }
    }
}
