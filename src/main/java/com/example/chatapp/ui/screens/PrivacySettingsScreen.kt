/*
 * Shows the privacy settings page. On first composition it fetches the user's settings and
 * blacklist from UserRepository and shows a spinner until both calls finish. It then renders three
 * toggle rows and a row that opens the blacklist. Each toggle goes through updateSetting, which
 * writes a changed copy into the shared settings state at once and sends only that one field to
 * the server, putting the old copy back if the call fails. Settings, the loading flag and the
 * blacklist count live in remembered state owned by PrivacySettingsScreen; the row composables
 * only draw and report taps.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

/**
 * 隐私设置页
 * - 开关配置
 * - 阻断用户（黑名单）
 */
@Composable
fun PrivacySettingsScreen(
    onBack: () -> Unit,
    onOpenBlacklist: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null until the fetch succeeds and stays null if it fails. In that case the switches below
    // show their hard-coded defaults and updateSetting ignores toggles.
    val settings = remember { mutableStateOf<UserSettingDTO?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    // Only the size of the blacklist is kept. A failed fetch leaves it at 0, so the row shows the
    // neutral subtitle instead of a count.
    val blacklistCount = remember { mutableStateOf(0) }

    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition. The two requests run one after the other in the same coroutine, so the
    // blacklist request starts only after the settings call returns.
    LaunchedEffect(Unit) {
        when (val result = UserRepository.getSettings()) {
            is Result.Success -> settings.value = result.data
            is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
        // Errors here get no toast, and the count simply stays at its initial value.
        when (val result = UserRepository.listBlacklist()) {
            is Result.Success -> blacklistCount.value = result.data.size
            is Result.Error -> {}
        }
        // Cleared after both requests whatever their outcome, so the list always replaces the
        // spinner, possibly showing default switch values.
        isLoading.value = false
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                PrivacySettingsTopBar(onBack = onBack)()
            }

            when {
                isLoading.value -> {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        CircularProgressIndicator(color = Color(0xFF07C160))
                    }
                }
                else -> {
                    // Read on each recomposition; because settings is state, every write by
                    // updateSetting recomposes this block and refreshes the switch values.
                    val s = settings.value

                    // weight(1f) makes the list fill the height left under the top bar inside the
                    // outer Column.
                    LazyColumn(
                        modifier = Modifier.weight(1f).padding(16.dp),
                    ) {
                        // ===== 开关配置 =====
                        item {

                            // The field string passed here must match a branch in updateSetting,
                            // and it is also the key sent to the server.
                            PrivacyItemWithSwitch(
                                title = "好友推荐",
                                subtitle = "在广场和搜索结果中展示自己",
                                checked = s?.friend_recommendation ?: true,
                                onCheckedChange = { v ->
                                    updateSetting(scope, settings, context, "friend_recommendation", v)
                                }
                            )

                            PrivacyItemWithSwitch(
                                title = "资料公开",
                                subtitle = "允许非好友通过搜索查看本人资料",
                                checked = s?.profile_public ?: false,
                                onCheckedChange = { v ->
                                    updateSetting(scope, settings, context, "profile_public", v)
                                }
                            )
                        }

                        item {

                            PrivacyItemWithSwitch(
                                title = "在线状态对好友可见",
                                subtitle = "好友可看到你的在线/离线状态",
                                checked = s?.online_visible ?: true,
                                onCheckedChange = { v ->
                                    updateSetting(scope, settings, context, "online_visible", v)
                                }
                            )
                        }

                        // 阻断用户条目 — 单项卡片
                        item {

                            ProfileCard {
                                // clickable is applied before padding, so the whole card area,
                                // including the 16dp inset, responds to taps.
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable { onOpenBlacklist() }.padding(16.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        androidx.compose.material3.Text(
                                            "阻断用户管理",
                                            fontSize = 16.sp,
                                            color = Color(0xFF27272A)
                                        )
                                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(2.dp))
                                        // A positive count is shown in red, e.g. 3 entries gives
                                        // "已阻断 3 人"; a count of zero falls back to the grey
                                        // prompt.
                                        if (blacklistCount.value > 0) {
                                            androidx.compose.material3.Text(
                                                "已阻断 ${blacklistCount.value} 人",
                                                fontSize = 12.sp,
                                                color = Color(0xFFFF453A)
                                            )
                                        } else {
                                            androidx.compose.material3.Text(
                                                "管理被阻断的用户",
                                                fontSize = 12.sp,
                                                color = Color(0xFFA1A1AA)
                                            )
                                        }
                                    }
                                    // Decorative arrow, so contentDescription is null and screen
                                    // readers skip it.
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_arrow_right),
                                        contentDescription = null,
                                        tint = Color(0xFFA1A1AA)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}

// Applies the change locally at once and restores the previous settings if the server rejects it
private fun updateSetting(
    scope: kotlinx.coroutines.CoroutineScope,
    settings: androidx.compose.runtime.MutableState<UserSettingDTO?>,
    context: Context,
    field: String,
    value: Boolean
) {
    // Without loaded settings there is no base object to copy, so the toggle is dropped and
    // nothing is sent.
    val current = settings.value ?: return
    // An unrecognised field leaves the local copy unchanged, but the request below is still sent
    // with that key.
    val updated = when (field) {
        "friend_recommendation" -> current.copy(friend_recommendation = value)
        "profile_public" -> current.copy(profile_public = value)
        "online_visible" -> current.copy(online_visible = value)
        else -> current
    }
    // Optimistic write: the Switch flips immediately because its checked value is read from this
    // state.
    settings.value = updated

    // The scope comes from rememberCoroutineScope, so the request is cancelled if the screen
    // leaves composition. The result is handled on the main thread, which the Toast and the state
    // write need.
    scope.launch {
        // Only the one changed key is sent, e.g. turning profile_public on sends a map holding
        // just profile_public to true.
        when (val result = UserRepository.updateSettings(mapOf(field to value))) {
            is Result.Success -> {}
            is Result.Error -> {
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                // Restores the snapshot taken before this change, which moves the Switch back.
                settings.value = current
            }
        }
    }
}

@Composable
fun PrivacyItem(title: String, subtitle: String, onClick: () -> Unit) {
    // Unlike the blacklist row, padding is applied before clickable here, so the 16dp margin lies
    // outside the touch target.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(16.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the two texts all the width left after the icon, keeping the arrow
        // pinned to the end.
        Column(
            modifier = Modifier
                .weight(1f)
        ) {
            Text(text = title, fontSize = 16.sp)
            Text(text = subtitle, color = Color(0xFF999999), fontSize = 12.sp)
        }
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = "箭头",
            tint = Color(0xFF999999)
        )
    }
}

@Composable
fun PrivacyItemWithSwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Takes the width left after the Switch, so long subtitles wrap instead of pushing the
        // switch off the row.
        Column(
            modifier = Modifier
                .weight(1f)
        ) {
            Text(text = title, fontSize = 16.sp)
            Text(text = subtitle, color = Color(0xFF999999), fontSize = 12.sp)
        }
        // Stateless: the switch shows only what the caller passes as checked, so it moves only
        // when the caller's state changes.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}

/** 白色圆角卡片容器（阻断用户条目）。 */
@Composable
private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    // The top padding sits outside the card, spacing it 16dp from the switch rows above. The
    // content lambda runs in the card's Column scope.
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = content
    )
}
