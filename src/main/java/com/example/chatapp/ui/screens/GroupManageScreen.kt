/*
 * Renders the group-management page: a top bar with a back icon, then a card with three owner-only
 * navigation rows, a join-verification toggle and, for the owner, a dissolve row. Every navigation
 * and the dismiss step go through the callbacks passed in, so the parent owns routing. The
 * verification flag and an in-flight flag live in remembered MutableState holders that are handed
 * to updateVerifyJoin, which writes results back so the toggle icon recomposes. Both server
 * actions run in the composable's coroutine scope. SettingsIconItemRow draws each of the three
 * navigation rows and gates tapping on the owner flag.
 */
package com.example.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import kotlinx.coroutines.launch

import com.example.chatapp.R
import com.example.chatapp.data.local.LocalMessageRepository

// 群管理页，并在其内部管理“入群验证开关”。
// 交互入口：【群主转让/选择管理员/移除管理员】由父级导航处理；
// 【解散此群】回调给父级处理。
@Composable
fun GroupManageScreen(
    groupId: String,
    isOwner: Boolean = false,
    initialVerifyJoin: Boolean = false,
    onBack: () -> Unit,
    onNavigateToTransferOwner: () -> Unit,
    onNavigateToAddAdmin: () -> Unit,
    onNavigateToRemoveAdmin: () -> Unit,
    onDismissGroup: () -> Unit
) {
    val context = LocalContext.current
    // The scope returned by rememberCoroutineScope is cancelled when this screen leaves
    // composition, so a pending toggle or dissolve coroutine stops with it.
    val scope = rememberCoroutineScope()
    // remember keeps one repository reference across recompositions. This file only uses it to
    // pass it to dissolveGroup.
    val remoteDataSource = remember { LocalMessageRepository.getInstance(context) }

    // remember has no key here, so a later change to initialVerifyJoin from the parent does not
    // reset the switch. Only the first value seeds the state.
    val isVerifyJoinState = remember { mutableStateOf(initialVerifyJoin) }
    var isVerifyJoin by isVerifyJoinState
    // The holder is kept next to the delegated var because updateVerifyJoin needs the MutableState
    // object itself to write into. The plain Boolean would be a copy.
    val isUpdatingState = remember { mutableStateOf(false) }
    var isUpdating by isUpdatingState
    Surface(
        modifier = Modifier
            .fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        androidx.compose.foundation.layout.Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // A Box rather than a Row lets the title centre across the full bar width,
                // whatever the width of the back icon on the left.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp)
                ) {
                    // Color.Unspecified as tint draws the drawable in its own colours instead of
                    // tinting it with the content colour.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier
                            .size(24.dp)
                            .clickable(onClick = onBack)
                            .align(Alignment.CenterStart),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                    Text(
                        text = "群管理",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // Non-owners get a null onClick plus enabled = false, so the row is inert and its
                // subtitle explains why.
                SettingsIconItemRow(
                    title = "群主转让",
                    subtitle = if (isOwner) "转让群主身份" else "仅群主可转让群主身份",
                    iconRes = R.drawable.ic_back,
                    enabled = isOwner,
                    onClick = if (isOwner) onNavigateToTransferOwner else null
                )
                androidx.compose.material3.HorizontalDivider(color = Color.Black)

                SettingsIconItemRow(
                    title = "选择管理员",
                    subtitle = if (isOwner) "设置管理员" else "仅群主可设置管理员",
                    iconRes = R.drawable.ic_search,
                    enabled = isOwner,
                    onClick = if (isOwner) onNavigateToAddAdmin else null
                )
                androidx.compose.material3.HorizontalDivider(color = Color.Black)

                SettingsIconItemRow(
                    title = "移除管理员",
                    subtitle = if (isOwner) "移除管理员" else "仅群主可移除管理员",
                    iconRes = R.drawable.ic_search,
                    enabled = isOwner,
                    onClick = if (isOwner) onNavigateToRemoveAdmin else null
                )
                androidx.compose.material3.HorizontalDivider(color = Color.Black)

                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Column(verticalArrangement = Arrangement.Center) {
                        Text("入群是否需要验证", fontSize = 15.sp)
                        // Only the owner gets the tappable switch. Everyone else sees a read-only
                        // text line showing the same isVerifyJoin value.
                        if (isOwner) {
                            Box(modifier = Modifier.clickable { scope.launch {
                                // The target value is read at tap time from the current state. For
                                // example, a switch showing off (false) sends true.
                                val newValue = !isVerifyJoin
                                // True only while updateVerifyJoin is pending; it is reset after
                                // the call returns, whatever the outcome. On failure the switch
                                // stays where the server last accepted it.
                                isUpdating = true
                                // The state holders are passed instead of values so the call can
                                // store the accepted value in isVerifyJoinState and clear
                                // isUpdatingState afterwards.
                                updateVerifyJoin(groupId, newValue, context, isVerifyJoinState, isUpdatingState)
                            } }) {
                                // The on/off drawable follows isVerifyJoin, so the icon flips only
                                // when that state is written, not at the moment of the tap.
                                Icon(painter = if (isVerifyJoin) painterResource(R.drawable.ic_huifu_on) else painterResource(R.drawable.ic_huifu_off), contentDescription = "切换状态", tint = Color.Unspecified, modifier = Modifier.size(40.dp))
                            }
                        } else {
                            Text(if (isVerifyJoin) "当前：需要验证" else "当前：不需要验证", color = Color.Gray, fontSize = 13.sp)
                        }
                    }
                }

                // The owner alone sees this row. The tap dissolves the group on the server with no
                // confirmation here; onDismissGroup runs after the local cleanup.
                if (isOwner) {
                    // The divider sits inside the owner check so that non-owners do not see a
                    // trailing line under the verification row.
                    androidx.compose.material3.HorizontalDivider(color = Color.Black)
                    // clickable is placed before padding, so the tappable area includes the 16dp
                    // and 12dp padding, not just the text.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { scope.launch { dissolveGroup(groupId, remoteDataSource, context, onDismissGroup) } }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("解散此群", color = Color.Red, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/** 图标 + 标题 + 副标题 一行；onClick 为 null 时不可点，文字变灰 */
@Composable
private fun SettingsIconItemRow(
    title: String,
    subtitle: String,
    iconRes: Int,
    enabled: Boolean,
    onClick: (() -> Unit)?
) {
    // The click is enabled only when enabled is true and a handler exists. Both conditions are
    // checked, so passing just one of them still leaves the row inert.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the title Text next to the icon already carries the
        // meaning for accessibility.
        Icon(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
        Spacer(modifier = Modifier.size(12.dp))
        // weight(1f) makes the text column take all the width left after the icon and the spacer.
        Column(modifier = Modifier.weight(1f)) {
            // Only the title shows the enabled state. The subtitle below stays gray in both cases.
            Text(title, fontSize = 16.sp, color = if (enabled) Color.Black else Color.Gray)
            Text(subtitle, fontSize = 13.sp, color = Color.Gray)
        }
    }
}
