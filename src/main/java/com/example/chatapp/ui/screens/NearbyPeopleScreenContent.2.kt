/*
 * Lays out the nearby-people screen as one vertical column: a top bar, a location status strip, a
 * filter row, an optional cache bar, an optional permission-denied card, an optional send-result
 * line, and then a full spinner, an empty message or the user list. The function keeps no state of
 * its own. Every MutableState is created by the caller and passed down, so the child composables
 * read and write the same holders (loading, coordinates, filters, nearbyUsers, dialog flags), and
 * this layout recomposes when they change. Most children are factories whose returned lambda is
 * invoked on the spot.
 */
package com.example.chatapp.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/**
 * Takes state holders instead of plain values so that child composables can change shared screen
 * state. friendIds and sentRequestIds are plain sets, read as they are at each recomposition.
 * nearbyUsers decides the loading, empty and list branches, while the rows themselves come from
 * the separate read-only sortedNearbyUsers.
 */
@Composable
internal fun NearbyPeopleScreenContent(
    onBack: () -> Unit,
    hasLocationPermission: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    selectedGender: MutableState<String?>,
    minAge: MutableState<String>,
    maxAge: MutableState<String>,
    nearbyUsers: MutableState<List<NearbyUserDTO>>,
    friendIds: Set<String>,
    sentRequestIds: Set<String>,
    activity: Activity?,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionDenied: MutableState<Boolean>,
    needGoToSettings: MutableState<Boolean>,
    permissionCallbackReceived: MutableState<Boolean>,
    showFilterDialog: MutableState<Boolean>,
    sendResult: MutableState<String>,
    sortedNearbyUsers: State<List<NearbyUserDTO>>,
    shareCount: MutableState<Int>,
    isMember: MutableState<Boolean>,
    selectedUser: MutableState<NearbyUserDTO?>,
    showShareDialog: MutableState<Boolean>,
    requestMessage: MutableState<String>,
    showGreetDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // 顶部栏
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shadowElevation = 4.dp
        ) {
            // NearbyPeopleBackAndLocateContent returns a composable lambda that the trailing ()
            // calls right away. It gets the permission launcher and flags along with the
            // coordinate, filter and result holders, so it has what it needs to request location
            // and load users.
            NearbyPeopleBackAndLocateContent(
                onBack = onBack,
                hasLocationPermission = hasLocationPermission,
                context = context,
                scope = scope,
                refreshing = refreshing,
                loading = loading,
                lat = lat,
                lng = lng,
                selectedGender = selectedGender,
                minAge = minAge,
                maxAge = maxAge,
                nearbyUsers = nearbyUsers,
                friendIds = friendIds,
                sentRequestIds = sentRequestIds,
                activity = activity,
                permissionLauncher = permissionLauncher,
                permissionDenied = permissionDenied,
                needGoToSettings = needGoToSettings,
                permissionCallbackReceived = permissionCallbackReceived
            )()
        }
        
        // 位置信息显示
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFFFF8E1)
        ) {
            // Same factory-then-call pattern as the top bar. Only the permission flag and the two
            // coordinate holders are passed in.
            NearbyPeopleLocationStatusText(hasLocationPermission = hasLocationPermission, lat = lat, lng = lng)()
        }
        
        // 筛选栏
        Surface(color = Color.White) {
            // Unlike the surrounding children, NearbyFilterRow is called directly rather than
            // through a returned lambda. It receives scope, loading, the coordinates and
            // nearbyUsers besides the filter values, so a filter change can start a new load from
            // inside the row.
            NearbyFilterRow(
                showFilterDialog = showFilterDialog,
                selectedGender = selectedGender,
                minAge = minAge,
                maxAge = maxAge,
                scope = scope,
                loading = loading,
                lat = lat,
                lng = lng,
                nearbyUsers = nearbyUsers
            )
        }
        
        // 缓存栏
        if (nearbyUsers.value.isNotEmpty() || NearbyCache.hasValidCache()) {
            // Reached when the in-memory list has users or NearbyCache.hasValidCache() is true.
            // For example, an empty nearbyUsers with a valid cache still shows this bar.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFE8F5E9)
            ) {
                // Gets almost the same holders as the top bar (all but onBack) and is likewise
                // invoked immediately. It can therefore start its own locate or refresh on the
                // shared loading and refreshing flags.
                NearbyStatusBarContent(
                loading = loading,
                refreshing = refreshing,
                hasLocationPermission = hasLocationPermission,
                context = context,
                scope = scope,
                lat = lat,
                lng = lng,
                selectedGender = selectedGender,
                minAge = minAge,
                maxAge = maxAge,
                nearbyUsers = nearbyUsers,
                friendIds = friendIds,
                sentRequestIds = sentRequestIds,
                activity = activity,
                permissionLauncher = permissionLauncher,
                permissionDenied = permissionDenied,
                needGoToSettings = needGoToSettings,
                permissionCallbackReceived = permissionCallbackReceived
                )()
            }
        }
        
        // 权限被拒绝提示
        if (permissionDenied.value) {
            // Shown only while permissionDenied is true. The card disappears as soon as any child
            // sets the flag back to false.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
            ) {
                // Gets both needGoToSettings and the permission launcher, plus the load inputs, so
                // it has what it needs to ask again, send the user to settings, or reload.
                PermissionDeniedContent(
                needGoToSettings = needGoToSettings,
                context = context,
                scope = scope,
                activity = activity,
                permissionLauncher = permissionLauncher,
                hasLocationPermission = hasLocationPermission,
                loading = loading,
                lat = lat,
                lng = lng,
                selectedGender = selectedGender,
                minAge = minAge,
                maxAge = maxAge,
                nearbyUsers = nearbyUsers,
                friendIds = friendIds,
                sentRequestIds = sentRequestIds,
                permissionDenied = permissionDenied,
                permissionCallbackReceived = permissionCallbackReceived
                )()
            }
        }
        
        // 发送结果
        if (sendResult.value.isNotEmpty()) {
            // Any non-empty sendResult is shown in green. NearbyUserItem receives the same holder,
            // so a result it writes appears here, and setting it back to an empty string hides the
            // line.
            Text(
            text = sendResult.value,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF07C160),
            fontSize = 13.sp
            )
        }
        
        // The main area is picked from loading and list emptiness. Loading with no users shows a
        // centered spinner. Not loading with no users shows the empty message. Any users show the
        // list, topped by a small refresh row while loading. For example, loading=true with 5
        // users gives the refresh row plus 5 list rows.
        if (loading.value && nearbyUsers.value.isEmpty()) {
            // 加载中
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color(0xFF07C160))
            }
        } else if (nearbyUsers.value.isEmpty()) {
            // 空状态
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // Also the state after a load that finished with zero results.
                Text(
                    text = "附近暂无用户",
                    color = Color(0xFF999999),
                    fontSize = 14.sp
                )
            }
        } else {
            // 附近用户列表
            if (loading.value) {
                // 刷新时显示加载提示
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFE8F5E9))
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 12 dp spinner with a 2 dp stroke keeps the refresh hint to one thin row,
                    // so existing results stay visible.
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = Color(0xFF07C160),
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = " 正在刷新...",
                        color = Color(0xFF07C160),
                        fontSize = 12.sp
                    )
                }
            }
            // weight(1f) gives the list the height left after the bars above it, so it scrolls
            // inside that space instead of growing the column.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // The row count comes from sortedNearbyUsers. NearbyUserItem gets the whole sorted
                // list and is then called with this item scope and the index, so each row picks
                // its own user by position.
                items(count = sortedNearbyUsers.value.size) { index ->
                    NearbyUserItem(
                        items = sortedNearbyUsers.value,
                        friendIds = friendIds,
                        sentRequestIds = sentRequestIds,
                        scope = scope,
                        shareCount = shareCount,
                        isMember = isMember,
                        selectedUser = selectedUser,
                        showShareDialog = showShareDialog,
                        requestMessage = requestMessage,
                        showGreetDialog = showGreetDialog,
                        sendResult = sendResult
                    )(this, index)
                }
            }
        }
    }
}
