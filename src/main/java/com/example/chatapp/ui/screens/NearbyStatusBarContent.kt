/*
 * Draws the nearby-users status bar, with a status line at the start and a refresh control at the
 * end, both driven by MutableState objects passed in by the caller. Tapping the control calls
 * refreshNearbyData with the filter and result states when location permission is held. Otherwise
 * it calls requestLocationPermission with the same states plus the activity, launcher and
 * permission flags. The refreshing flag switches the control between a spinner and the plain
 * refresh label.
 */
package com.example.chatapp.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/**
 * 状态栏内容 Composable：展示数据状态与刷新按钮（无定位权限时点击会请求权限）。
 */
internal class NearbyStatusBarContent(
    private val loading: MutableState<Boolean>,
    private val hasLocationPermission: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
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
     * Being an operator invoke, the caller renders the bar by calling the instance like a
     * function, for example statusBar().
     */
    @Composable
    operator fun invoke() {
        // SpaceBetween pushes the status text to the start and the refresh control to the end of
        // the full-width row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Loading takes priority: while a fetch runs, the text says fetching even if a
                // valid cache exists. Only when not loading does NearbyCache choose between the
                // cached-time text and the latest-data text.
                val statusText = when {
                    loading.value -> "正在获取最新数据..."
                    // NearbyCache.timestamp is formatted only on this branch, so formatCacheTime
                    // runs only after hasValidCache returns true.
                    NearbyCache.hasValidCache() -> "显示缓存数据 · ${formatCacheTime(NearbyCache.timestamp)}"
                    else -> "已获取最新数据"
                }
                Text(text = statusText, color = Color(0xFF666666), fontSize = 12.sp)
            }
            Row(
                modifier = Modifier.clickable {
                    // The permission check reads the state's value at tap time rather than at
                    // composition, so a grant recorded later is honoured on the next tap.
                    if (hasLocationPermission.value) {
                        // The state objects themselves are passed rather than their values, so
                        // anything refreshNearbyData sets on them shows in this bar's next
                        // recomposition; the trailing true is the final argument.
                        refreshNearbyData(
                            context, scope, refreshing, loading, lat, lng, selectedGender,
                            minAge, maxAge, nearbyUsers, friendIds, sentRequestIds, true
                        )
                    } else {
                        // Receives the nullable activity, the launcher and the three permission
                        // flags in addition to the filter and result states used for a refresh.
                        requestLocationPermission(
                            context, scope, activity, permissionLauncher, hasLocationPermission,
                            loading, lat, lng, selectedGender, minAge, maxAge, nearbyUsers,
                            friendIds, sentRequestIds, permissionDenied, needGoToSettings,
                            permissionCallbackReceived
                        )
                    }
                },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // refreshing changes only what is shown, not the click handler, so tapping during
                // a refresh still starts another call.
                if (refreshing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color(0xFF07C160),
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = "刷新中...",
                        modifier = Modifier.padding(start = 4.dp),
                        color = Color(0xFF07C160),
                        fontSize = 12.sp
                    )
                } else {
                    Text(text = "🔄 刷新", color = Color(0xFF07C160), fontSize = 12.sp)
                }
            }
        }
    }
}
