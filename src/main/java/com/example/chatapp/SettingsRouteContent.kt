/*
 * Renders the settings screen and maps each entry to an action: most push a fixed route on the
 * NavHostController, logout and deletion set the shared isLoggedIn state to false, and other items
 * show a placeholder toast from a coroutine on the supplied scope. Logout runs its cleanup steps
 * in a coroutine before changing that state.
 */
package com.example.chatapp

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.HeartbeatManager
import com.example.chatapp.service.HeartbeatService
import com.example.chatapp.ui.screens.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 非跳转类设置项的统一处理
 */
private suspend fun runOtherSettingsAction(context: Context, isLoggedIn: MutableState<Boolean>) {
    // Shows the same short toast for every settings item that has no destination of its own.
    Toast.makeText(context, "功能开发中", Toast.LENGTH_SHORT).show()
}

internal class SettingsRouteContent(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val isLoggedIn: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onProfileEdit = { navController.navigate("profile_edit") },
            onAccountSecurity = { navController.navigate("account_security") },
            onFriendPermissions = { navController.navigate("friend_permissions") },
            onPrivacy = { navController.navigate("privacy") },
            onNotification = { navController.navigate("notification") },
            onStorage = { navController.navigate("storage") },
            onAbout = { navController.navigate("about") },
            onLogout = {
                scope.launch {
                    UserRepository.logout()
                    // 清空本地数据
                    LocalMessageRepository.getInstance(context).clearAllLocalData()
                    // 移除退出登录监听器
                    HeartbeatManager.getInstance(context).setLogoutListener(null)
                    // 停止心跳服务
                    HeartbeatService.stop(context)
                    // Set only after the preceding cleanup calls have returned, so the UI leaves
                    // the logged-in state once local data is cleared and the heartbeat service is
                    // stopped.
                    isLoggedIn.value = false
                }
            },
            // The account's session is already cleared when its deletion succeeds: back to the login page.
            onDeleteSuccess = { isLoggedIn.value = false },
            onNonNavigationClick = {
                scope.launch {
                    // Launched on the held scope, so the toast is shown from that scope's
                    // coroutine rather than directly in the click handler.
                    runOtherSettingsAction(context,isLoggedIn)
                }
            }
        )
    }
}
