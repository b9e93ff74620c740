/*
 * Draws the header row of the nearby-people screen: a back icon at the left, a bold centered title
 * ("People nearby") and a green tappable "Relocate" label at the right. The class keeps the
 * screen's shared MutableState holders and callbacks and passes them on unchanged. On each tap,
 * the label reads hasLocationPermission and calls either refreshNearbyData or
 * requestLocationPermission. Both get the same location, filter and result holders, so whatever
 * they write becomes visible to every other composable that shares those holders.
 */
package com.example.chatapp.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are references to holders owned by the caller, so writes made
 * through them are shared. friendIds and sentRequestIds are plain sets that stay fixed for the
 * lifetime of this instance.
 */
class NearbyPeopleBackAndLocateContent(
    private val onBack: () -> Unit,
    private val hasLocationPermission: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val lat: MutableState<Double>,
    private val lng: MutableState<Double>,
    private val selectedGender: MutableState<String?>,
    private val minAge: MutableState<String>,
    private val maxAge: MutableState<String>,
    private val nearbyUsers: MutableState<List<NearbyUserDTO>>,
    private val friendIds: Set<String>,
    private val sentRequestIds: Set<String>,
    private val activity: Activity?,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionDenied: MutableState<Boolean>,
    private val needGoToSettings: MutableState<Boolean>,
    private val permissionCallbackReceived: MutableState<Boolean>
) {
    /**
     * The invoke operator lets a caller build the object and then call it like a composable
     * function inside composition.
     */
    @Composable
    operator fun invoke() {
        // Each child of the Box aligns itself to the start, center or end, so the title stays
        // centered whatever the widths of the side items.
        Box(Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp)) {
        val back = painterResource(id = R.drawable.ic_back)
        // Color.Unspecified keeps the drawable's own colors, and "返回" ("Back") is the
        // accessibility label.
        Icon(
        painter = back,
        contentDescription = "返回",
        modifier = Modifier
        .size(24.dp)
        .clickable { onBack() }
        .align(Alignment.CenterStart),
        tint = Color.Unspecified
        )
        Text("附近的人", modifier = Modifier.align(Alignment.Center), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("重新定位", modifier = Modifier
        .align(Alignment.CenterEnd)
        .clickable {
            // With permission, refresh the data; otherwise ask for location permission first
            if (hasLocationPermission.value) {
                // This branch passes refreshing and a trailing true, but none of the
                // permission-flow state.
                refreshNearbyData(
                context,
                scope,
                refreshing,
                loading,
                lat,
                lng,
                selectedGender,
                minAge,
                maxAge,
                nearbyUsers,
                friendIds,
                sentRequestIds,
                true
                )
            } else {
                // This branch passes the nullable activity, the launcher and the three
                // permission-flow holders, but not refreshing.
                requestLocationPermission(
                context,
                scope,
                activity,
                permissionLauncher,
                hasLocationPermission,
                loading,
                lat,
                lng,
                selectedGender,
                minAge,
                maxAge,
                nearbyUsers,
                friendIds,
                sentRequestIds,
                permissionDenied,
                needGoToSettings,
                permissionCallbackReceived
                )
            }
        }, color = Color(0xFF07C160), fontSize = 13.sp)
        }
    }
}
