/*
 * Lays out the settings page as a shadowed white header above a padded lazy list, with one
 * SettingsItemContent per SettingItem. Every callback and shared state is passed through
 * unchanged. confirmDeleteAccount awaits UserRepository.deleteAccount, ends loading, then either
 * opens the success dialog or records the error text. Two small composables supply the confirm
 * label, which switches on the loading flag, and the success button, which hides its dialog before
 * calling onDeleteAccount.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.data.SettingItem
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/** 设置主体：顶部标题栏 + 可滚动的设置项列表 */
@Composable
internal fun SettingsScreenBody(
    onBack: () -> Unit,
    settings: List<SettingItem>,
    onProfileEdit: () -> Unit,
    onAccountSecurity: () -> Unit,
    onFriendPermissions: () -> Unit,
    onPrivacy: () -> Unit,
    onNotification: () -> Unit,
    onStorage: () -> Unit,
    onAbout: () -> Unit,
    onLogout: () -> Unit,
    showDeleteDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    showSuccessDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shadowElevation = 4.dp
        ) {
            SettingsHeader(onBack = onBack)
        }
        // weight(1f) gives the list only the height left below the header, so it scrolls inside
        // the screen.
        LazyColumn(modifier = Modifier.weight(1f).padding(16.dp)) {
            items(settings) { setting ->
                SettingsItemContent(
                    setting = setting,
                    onProfileEdit = onProfileEdit,
                    onAccountSecurity = onAccountSecurity,
                    onFriendPermissions = onFriendPermissions,
                    onPrivacy = onPrivacy,
                    onNotification = onNotification,
                    onStorage = onStorage,
                    onAbout = onAbout,
                    onLogout = onLogout,
                    showDeleteDialog = showDeleteDialog,
                    errorMessage = errorMessage,
                    showSuccessDialog = showSuccessDialog
                )
            }
        }
    }
}

/** 确认删除账号：调用 API，成功后关闭确认框显示成功框，失败显示错误 */
internal suspend fun confirmDeleteAccount(
    deleteLoading: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    // Suspends until the repository answers; SettingsScreen calls this from coroutineScope.launch.
    val result = UserRepository.deleteAccount()
    // Loading is cleared before branching, so both outcomes take the button out of its 处理中...
    // state.
    deleteLoading.value = false
    // On Error, showDeleteDialog is left true, so the confirmation dialog stays open showing
    // result.message and can be confirmed again.
    when (result) {
        is Result.Success -> {
            // Only success closes the confirmation dialog, and the success dialog takes its place.
            showDeleteDialog.value = false
            showSuccessDialog.value = true
        }
        is Result.Error -> errorMessage.value = result.message
    }
}

/** 删除账号按钮文案：处理中 / 确认注销 */
@Composable
internal fun RowScope.SettingsDeleteButtonLabel(deleteLoading: MutableState<Boolean>) {
    // For example, a true flag while the request runs shows 处理中..., and false shows 确认注销.
    val text = if (deleteLoading.value) "处理中..." else "确认注销"
    Text(text = text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/** 删除账号成功弹窗的「确定」：关闭成功框并回调 onDeleteAccount */
@Composable
internal fun SettingsDeleteAccountButton(
    onDeleteAccount: () -> Unit,
    showSuccessDialog: MutableState<Boolean>
) {
    // The dialog flag is cleared before the callback, so the success dialog is already dismissed
    // in state when onDeleteAccount runs.
    TextButton(
        onClick = {
            showSuccessDialog.value = false
            onDeleteAccount()
        }
    ) { SettingsDeleteAccountLabel() }
}
