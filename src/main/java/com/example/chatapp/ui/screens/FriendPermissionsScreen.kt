/*
 * Shows a screen of friend-permission toggles backed by the user's settings from UserRepository.
 * On first composition a LaunchedEffect loads the settings once into local state, and a spinner
 * shows until that load ends, whether it succeeds or fails. Each row reads one Boolean field of
 * that state and sends changes through the local update function. That function changes the state
 * at once and then sends a one-key map to UserRepository.updateSettings. The two row composables
 * only draw and report taps; all state lives in FriendPermissionsScreen.
 */
package com.example.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.UserSettingDTO
import kotlinx.coroutines.launch

@Composable
fun FriendPermissionsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null until the load succeeds. If loading fails it stays null, so every row shows unchecked
    // and update returns without sending anything.
    var settings by remember { mutableStateOf<UserSettingDTO?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        when (val r = UserRepository.getSettings()) {
            is Result.Success -> settings = r.data
            is Result.Error -> Toast.makeText(ctx, r.message, Toast.LENGTH_SHORT).show()
        }
        // Cleared after either result, so a failed load still replaces the spinner with the list.
        isLoading = false
    }

    // Applies the change locally right away and rolls it back if the server rejects it
    fun update(key: String, v: Boolean) {
        // Without loaded settings there is no base to copy, so the toggle is dropped before any
        // request is made.
        val current = settings ?: return
        // Maps the key string to the matching field copy. An unrecognised key returns the settings
        // unchanged, so the request is still sent but local state does not change.
        fun withValue(base: UserSettingDTO, value: Boolean) = when (key) {
            "add_by_id" -> base.copy(add_by_id = value)
            "add_by_phone" -> base.copy(add_by_phone = value)
            "add_by_group" -> base.copy(add_by_group = value)
            "add_by_nearby" -> base.copy(add_by_nearby = value)
            "require_friend_verification" -> base.copy(require_friend_verification = value)
            "require_group_verification" -> base.copy(require_group_verification = value)
            else -> base
        }
        val updated = withValue(current, v)
        // Records the key's value before the change: copying it as true leaves the data class
        // equal only if it was already true. Example: add_by_phone is true and the user switches
        // it off, so old is true and updated holds false. On failure, latest still holds false, so
        // true is restored. If the user had switched it back on in the meantime, latest is kept.
        val old = withValue(current, true) == current
        settings = updated
        scope.launch {
            // Sends just the toggled key, not the whole settings object.
            val r = UserRepository.updateSettings(mapOf(key to v))
            // On success nothing more happens, since the state already holds the new value.
            if (r is Result.Error) {
                Toast.makeText(ctx, r.message, Toast.LENGTH_SHORT).show()
                // Restores only this key in the latest settings, unless a later toggle already
                // changed it, and shows the server's message.
                settings = settings?.let { latest ->
                    if (withValue(latest, v) == latest) withValue(latest, old) else latest
                }
            }
        }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "返回",
                        modifier = Modifier.clickable { onBack() },
                        fontSize = 16.sp
                    )
                    Text(
                        text = "好友权限",
                        modifier = Modifier.padding(start = 16.dp),
                        fontSize = 18.sp
                    )
                }
            }

            if (isLoading) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            } else {
                // A local copy lets the nullable state be read with safe calls inside the item
                // lambdas; a null value renders every row unchecked.
                val dto = settings
                // weight gives the list the height left below the top bar inside the Column.
                LazyColumn(
                    modifier = Modifier.weight(1f).padding(16.dp)
                ) {
                    // The two verification rules use switches, and the Switch passes its new value
                    // straight to update.
                    item {
                        PermissionSwitchItem(
                            title = "加我为好友时需要验证",
                            subtitle = "开启后，他人添加你为好友需经你同意",
                            checked = dto?.require_friend_verification == true,
                            onCheckedChange = { update("require_friend_verification", it) }
                        )
                        PermissionSwitchItem(
                            title = "加我进群时需要验证",
                            subtitle = "开启后，他人邀请你进群需经你同意",
                            checked = dto?.require_group_verification == true,
                            onCheckedChange = { update("require_group_verification", it) }
                        )
                    }
                    // The four ways of being found use check icons. Each icon reports the negated
                    // checked value through the same update path.
                    item {
                        PermissionCheckItem(
                            title = "通过ID添加",
                            subtitle = "他人可通过ID搜索到你",
                            checked = dto?.add_by_id == true,
                            onCheckedChange = { update("add_by_id", it) }
                        )
                        PermissionCheckItem(
                            title = "通过手机号添加",
                            subtitle = "他人可通过手机号搜索到你",
                            checked = dto?.add_by_phone == true,
                            onCheckedChange = { update("add_by_phone", it) }
                        )
                        PermissionCheckItem(
                            title = "通过群聊添加",
                            subtitle = "他人可通过群聊添加你",
                            checked = dto?.add_by_group == true,
                            onCheckedChange = { update("add_by_group", it) }
                        )
                        PermissionCheckItem(
                            title = "通过附近的人添加",
                            subtitle = "附近的人可添加你",
                            checked = dto?.add_by_nearby == true,
                            onCheckedChange = { update("add_by_nearby", it) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * A stateless row that shows the passed checked value and forwards the Switch's new value. The
 * switch only moves when the caller changes checked.
 */
@Composable
fun PermissionSwitchItem(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, fontSize = 16.sp)
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = Color(0xFF999999),
                fontSize = 12.sp
            )
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Same layout as PermissionSwitchItem, but the control is a check icon that reports !checked when
 * tapped. Only the icon is clickable, not the whole row.
 */
@Composable
fun PermissionCheckItem(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, fontSize = 16.sp)
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = Color(0xFF999999),
                fontSize = 12.sp
            )
        }
        // The drawable and the contentDescription both follow checked, so accessibility services
        // announce the same state that is drawn.
        Image(
            painter = painterResource(
                if (checked) R.drawable.ic_check_selected else R.drawable.ic_check_unselected
            ),
            contentDescription = if (checked) "已勾选" else "未勾选",
            modifier = Modifier
                .size(24.dp)
                .clickable { onCheckedChange(!checked) }
        )
    }
}
