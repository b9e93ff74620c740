/*
 * The settings screen owns the state for a two-step account deletion. The delete row opens a
 * confirmation dialog. Confirming launches confirmDeleteAccount in this screen's coroutine scope,
 * and that call either swaps to a success dialog or leaves an error in the confirmation dialog.
 * The success dialog's button then invokes onDeleteAccount. The MutableState holders themselves,
 * not their values, are passed to the dialogs, the suspend function and the body, so every writer
 * changes the same state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.example.chatapp.data.SettingItem

import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
    onBack: () -> Unit,
    onProfileEdit: () -> Unit,
    onAccountSecurity: () -> Unit,
    onFriendPermissions: () -> Unit,
    onPrivacy: () -> Unit,
    onNotification: () -> Unit,
    onStorage: () -> Unit,
    onAbout: () -> Unit
) {
    // remember keeps the flag across recompositions, so the dialog stays open while the rest of
    // the screen redraws.
    var showDeleteDialog = remember { mutableStateOf(false) }
    val deleteLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val showSuccessDialog = remember { mutableStateOf(false) }
    // This scope is tied to this composable, so a running deletion coroutine is cancelled if the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // 设置项列表
    val settings = listOf(
        SettingItem("账号与安全", Icons.Default.Lock, "修改密码、绑定设备", onAccountSecurity),
        SettingItem("隐私与权限", Icons.Default.Security, "谁可以找到我", onPrivacy),
        SettingItem("通用设置", Icons.Default.Settings, "主题、语言", onFriendPermissions),
        SettingItem("通知设置", Icons.Default.Notifications, "消息提醒、声音", onNotification),
        SettingItem("存储空间", Icons.Default.Storage, "清理缓存、管理文件", onStorage),
        SettingItem("关于", Icons.Default.Info, "版本更新、反馈", onAbout),
        SettingItem("退出登录", Icons.AutoMirrored.Filled.ExitToApp, "退出当前账号", onLogout, ButtonColor),
        SettingItem("注销账号", Icons.Default.Delete, "删除账号，不可恢复", {
            // This row never calls onDeleteAccount directly. It only raises the confirmation flag.
            showDeleteDialog.value = true
        }, Error)
    )
    
    // 注销账号确认弹窗
    if (showDeleteDialog.value) {
        // onConfirm sets loading and clears any earlier error before launching, so the button
        // shows its busy label at once and a retry starts without a stale message.
        DeleteAccountConfirmDialog(
            deleteLoading = deleteLoading.value,
            errorMessage = errorMessage.value,
            onConfirm = {
                deleteLoading.value = true
                errorMessage.value = ""
                coroutineScope.launch {
                    // Runs off the click handler, so the UI is not blocked while the repository
                    // call is in progress.
                    confirmDeleteAccount(deleteLoading, showDeleteDialog, showSuccessDialog, errorMessage)
                }
            },
            onDismiss = {
                showDeleteDialog.value = false
                errorMessage.value = ""
            }
        )
    }
    
    // On success, confirmDeleteAccount sets showDeleteDialog false and this flag true, so the
    // success dialog replaces the confirmation dialog.
    if (showSuccessDialog.value) {
        DeleteAccountSuccessDialog(onDeleteAccount = onDeleteAccount, showSuccessDialog = showSuccessDialog)
    }

    // The same state holders are forwarded to the body so that each settings row receives them.
    SettingsScreenBody(
        onBack = onBack,
        settings = settings,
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
