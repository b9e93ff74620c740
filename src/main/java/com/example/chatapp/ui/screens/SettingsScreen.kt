/*
 * Renders the settings page. SettingsScreen reads the app version, writes it into the about item's
 * subtitle and hands the list to SettingsContent, which stacks a header over a lazy list of
 * SettingsItem cards. Each item is routed to a callback by its exact Chinese title, and
 * getSettingIconRes picks icons from the same titles, so renaming a title in the data must be
 * matched in both when blocks. Account deletion is local state in SettingsScreen. The delete item
 * opens a confirmation dialog, whose confirm button calls UserRepository.deleteAccount in a
 * coroutine; on success a second dialog appears and calls onDeleteSuccess when confirmed.
 */
package com.example.chatapp.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.data.SettingItem
import com.example.chatapp.data.mockSettings
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import kotlinx.coroutines.launch

/**
 * 设置页面顶层入口，负责接入系统版本号并交给内容区渲染。
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onProfileEdit: () -> Unit,
    onAccountSecurity: () -> Unit,
    onFriendPermissions: () -> Unit,
    onPrivacy: () -> Unit,
    onNotification: () -> Unit,
    onStorage: () -> Unit,
    onAbout: () -> Unit,
    onLogout: () -> Unit = {},
    onDeleteSuccess: () -> Unit = {},
    onNonNavigationClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Looks up this app's own package info with flags 0 and reads its version name.
    val periodInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // The version name can be null, in which case the fixed fallback string is shown in the about
    // item instead.
    val versionName = periodInfo.versionName ?: "1.0.0"

    /** 协程作用域，用于发起注销账号请求 */
    val scope = rememberCoroutineScope()

    /** 注销确认弹窗显示状态 */
    var showDeleteDialog by remember { mutableStateOf(false) }

    /** 注销请求加载状态 */
    var deleteLoading by remember { mutableStateOf(false) }

    /** 注销成功弹窗显示状态 */
    var showSuccessDialog by remember { mutableStateOf(false) }

    /** 注销失败错误信息 */
    var errorMessage by remember { mutableStateOf("") }

    // Keyed on versionName, so the mapped list is recomputed when the version changes rather than
    // on every recomposition. Only the item titled 关于我们 is copied with a new subtitle. For
    // example, versionName 2.3.1 gives the subtitle 版本 2.3.1, and every other item passes through
    // as the same instance.
    val settings = remember(versionName) {
        mockSettings.map {
            if (it.title == "关于我们") {
                it.copy(subtitle = "版本 $versionName")
            } else {
                it
            }
        }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // The delete item does not navigate anywhere. Its callback only raises the confirmation
        // dialog and clears any error left from an earlier attempt, so the dialog never opens with
        // stale error text.
        SettingsContent(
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
            onDeleteAccount = {
                showDeleteDialog = true
                errorMessage = ""
            },
            errorMessage = errorMessage,
            showSuccessDialog = showSuccessDialog,
            onNonNavigationClick = onNonNavigationClick
        )
    }

    // 注销确认弹窗
    if (showDeleteDialog) {
        // Back press and taps outside close this dialog only while no request is running, so it
        // cannot be hidden mid-request; closing it also clears the error.
        AlertDialog(
            onDismissRequest = {
                if (!deleteLoading) {
                    showDeleteDialog = false
                    errorMessage = ""
                }
            },
            title = {
                Text(
                    text = "注销账号",
                    color = Color(0xFF1A1A1A),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // 顶部主要警告文字
                    Text(
                        text = "您即将注销账号，此操作不可恢复",
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "注销后，以下内容将被永久删除：",
                        color = Color(0xFF888888),
                        fontSize = 13.sp
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // 删除内容说明卡片
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFFFFFAFA),
                        tonalElevation = 0.dp
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp)
                        ) {
                            // These four lines are fixed text and are not built from the account's
                            // data.
                            Text(
                                text = "· 个人资料、头像、昵称、签名",
                                color = Color(0xFF5C5C5C),
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                            Text(
                                text = "· 全部好友关系与聊天记录",
                                color = Color(0xFF5C5C5C),
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                            Text(
                                text = "· 所有文件、图片、语音消息",
                                color = Color(0xFF5C5C5C),
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                            Text(
                                text = "· 账号登录凭证与第三方授权",
                                color = Color(0xFF5C5C5C),
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }

                    // 错误提示
                    if (errorMessage.isNotEmpty()) {
                        // Shown only after a failed attempt. Opening the dialog, cancelling,
                        // dismissing or tapping confirm again all reset errorMessage to empty,
                        // which hides this block.
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = errorMessage,
                            color = Color.Red,
                            fontSize = 13.sp
                        )
                    }
                }
            },
            containerColor = Color.White,
            shape = RoundedCornerShape(24.dp),
            confirmButton = {
                // 危险操作按钮：红色背景，禁用时为浅红色
                Button(
                    onClick = {
                        if (!deleteLoading) {
                            // The loading flag is set before the launch so the button disables at
                            // once. The surrounding guard also ignores any tap that arrives while
                            // a request is already running, so only one delete request is in
                            // flight at a time.
                            deleteLoading = true
                            errorMessage = ""
                            // Runs in the composition's scope, so the coroutine is cancelled if
                            // SettingsScreen leaves composition, and the state writes after the
                            // call then never happen.
                            scope.launch {
                                // Loading is cleared first so both buttons re-enable. Then only
                                // Result.Success swaps the confirm dialog for the success dialog;
                                // any other result is shown as error text. A result that is
                                // neither Success nor Error also ends up with the fixed text.
                                val result = UserRepository.deleteAccount()
                                deleteLoading = false
                                if (result is Result.Success) {
                                    showDeleteDialog = false
                                    showSuccessDialog = true
                                } else {
                                    // Falls back to a fixed text when the error carries no
                                    // message.
                                    errorMessage = (result as? Result.Error)?.message ?: "注销失败"
                                }
                            }
                        }
                    },
                    enabled = !deleteLoading,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF1744),
                        disabledContainerColor = Color(0xFFFFCDD2)
                    ),
                    modifier = Modifier.height(48.dp)
                ) {
                    // While loading, the spinner replaces the icon and label, and the fixed 48dp
                    // height keeps the button from changing height between the two contents.
                    if (deleteLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                    } else {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Uses the same drawable that getSettingIconRes returns for the 注销账号
                            // list item.
                            Icon(
                                painter = painterResource(R.drawable.ic_delete_account),
                                contentDescription = "注销图标",
                                tint = Color.White,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "确认注销",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                color = Color.White
                            )
                        }
                    }
                }
            },
            dismissButton = {
                // 取消按钮：ghost 样式
                OutlinedButton(
                    onClick = {
                        showDeleteDialog = false
                        errorMessage = ""
                    },
                    enabled = !deleteLoading,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.height(48.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFF666666)
                    )
                ) {
                    Text(
                        text = "取消操作",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF5A5A5A)
                    )
                }
            }
        )
    }

    // 注销成功弹窗

    if (showSuccessDialog) {
        // onDismissRequest is empty, so back press and outside taps cannot close this dialog. The
        // only way out is the confirm button, which hides the dialog before calling
        // onDeleteSuccess.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(
                    onClick = {
                        showSuccessDialog = false
                        onDeleteSuccess()
                    }
                ) {
                    Text(text = "确定")
                }
            },
            title = {
                Text(text = "注销成功")
            },
            text = {
                Text(text = "您的账号已注销")
            }
        )
    }
}

/**
 * 设置页主体：顶栏 + 设置项列表。每一项按标题接到对应的回调，没有对应页面的项交给 onNonNavigationClick。
 */
@Composable
private fun SettingsContent(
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
    showDeleteDialog: Boolean,
    onDeleteAccount: () -> Unit,
    errorMessage: String,
    showSuccessDialog: Boolean,
    onNonNavigationClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shadowElevation = 4.dp
        ) {
            SettingsHeader(onBack = onBack)
        }
        // weight(1f) gives the list all the height left under the header, so it scrolls inside the
        // column. The padding comes after the weight, so the 16dp inset sits within the list's
        // weighted area.
        LazyColumn(
            modifier = Modifier.weight(1f).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Routing is by exact title, so any title not listed here, or spelled differently in
            // the data, falls through to onNonNavigationClick. For switch items the chosen
            // callback is never invoked, because SettingsItem drops card clicks when hasSwitch is
            // true.
            items(settings) { setting ->
                SettingsItem(
                    setting = setting,
                    onClick = when (setting.title) {
                        "个人资料" -> onProfileEdit
                        "账号安全" -> onAccountSecurity
                        "朋友权限" -> onFriendPermissions
                        "隐私设置" -> onPrivacy
                        "新消息通知" -> onNotification
                        "存储空间" -> onStorage
                        "关于我们" -> onAbout
                        "退出登录" -> onLogout
                        "注销账号" -> onDeleteAccount
                        else -> onNonNavigationClick
                    }
                )
            }
        }
    }
}

/** 设置页顶栏：返回 + 标题 */
@Composable
private fun SettingsHeader(onBack: () -> Unit) {
    // Box lets the title center across the full width independently of the back icon, which stays
    // at the start edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Unspecified tint draws the drawable in its own colors. The click target is just the 24dp
        // icon, not the whole header.
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier
                .size(24.dp)
                .clickable(onClick = onBack),
            tint = Color.Unspecified
        )
        Text(
            text = "设置",
            modifier = Modifier.align(Alignment.Center),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws one setting as a white card: icon, title, optional subtitle, then at the trailing end a
 * switch, an arrow or nothing. The caller supplies the click action, which defaults to doing
 * nothing.
 */
@Composable
fun SettingsItem(
    setting: SettingItem,
    onClick: () -> Unit = {}
) {
    // The whole card is clickable, but the click is dropped for switch items, so only the Switch
    // itself changes those.
    val mergedClickable = Modifier
        .fillMaxWidth()
        .clickable(onClick = {
            if (!setting.hasSwitch) onClick()
        })

    Card(
        modifier = mergedClickable,
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon comes from the title via getSettingIconRes, so an item whose title has no
            // mapping still draws the general icon.
            Icon(
                painter = painterResource(getSettingIconRes(setting.title)),
                contentDescription = setting.title,
                modifier = Modifier.size(28.dp),
                tint = Color.Unspecified
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                Text(
                    text = setting.title,
                    color = Color.Unspecified,
                    fontSize = 16.sp
                )
                // An empty subtitle hides the second line, so items without one show just the
                // title, centered against the icon.
                if (setting.subtitle.isNotEmpty()) {
                    Text(
                        text = setting.subtitle,
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )
                }
            }
            // The switch takes precedence over the arrow: an item with both flags set shows only
            // the switch.
            if (setting.hasSwitch) {
                // Checked state lives only in this composable and is seeded from isSwitchOn the
                // first time the item is composed. Toggling changes only this local value, and the
                // SettingItem passed in is left as it was.
                var checked by remember { mutableStateOf(setting.isSwitchOn) }
                Switch(
                    checked = checked,
                    onCheckedChange = { checked = it }
                )
            } else if (setting.hasArrow) {
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_right),
                    contentDescription = "箭头",
                    tint = Color(0xFF999999)
                )
            }
        }
    }
}

/**
 * Maps a setting title to its icon resource using the same titles as the click routing in
 * SettingsContent. Any title not listed, such as a new item added to the data, gets ic_general
 * instead of failing.
 */
@DrawableRes
fun getSettingIconRes(title: String): Int {
    return when (title) {
        "新消息通知" -> R.drawable.ic_notification
        "隐私设置" -> R.drawable.ic_privacy
        "存储空间" -> R.drawable.ic_storage
        "关于我们" -> R.drawable.ic_about
        "退出登录" -> R.drawable.ic_logout
        "注销账号" -> R.drawable.ic_delete_account
        "个人资料" -> R.drawable.ic_setting_profile
        "账号安全" -> R.drawable.ic_security
        "朋友权限" -> R.drawable.ic_friend_permission
        else -> R.drawable.ic_general
    }
}
