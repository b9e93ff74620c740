/*
 * Lets the user browse people near their location and start a greeting with one of them.
 * NearbyPeopleScreen keeps all screen state in remembered holders and passes the holders
 * themselves, not their values, into top-level helpers, so each helper writes its result straight
 * back into the UI. On first composition a LaunchedEffect loads friend ids and pending-request
 * ids, fills the list from NearbyCache, and then either refreshes (permission already held) or
 * asks for location permission, whose callback carries the load on. Locating reads the last known
 * fix, loadNearby queries UserRepository, and both load paths store the answer in NearbyCache.
 * Greeting needs membership or a recorded share, decided by tryAddFriend and the share dialog.
 */
package com.example.chatapp.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.NearbyUserDTO
import com.example.chatapp.ui.components.NetworkAvatar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 附近的人：定位后按性别/年龄查询附近用户（5 分钟缓存），按距离排序；
 * 打招呼需会员或已分享过，否则弹出分享/开通会员提示。
 */
@Composable
fun NearbyPeopleScreen(
    onBack: () -> Unit,
    onMembership: () -> Unit
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; the denied branch of the permission callback then
    // leaves needGoToSettings false.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // Seeded once from the real permission check; the remember block does not re-run that check on
    // recomposition.
    val hasLocationPermission = remember { mutableStateOf(hasLocationPermission(context)) }
    // refreshing is set only by refreshNearbyData, while loading on the next line is set by both
    // refreshNearbyData and loadNearbyAt; each is cleared when its query answers.
    val refreshing = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // Both start at 0.0 until locate finds a fix or the cache supplies coordinates, and any query
    // sent before then uses these zeros.
    val lat = remember { mutableStateOf(0.0) }
    val lng = remember { mutableStateOf(0.0) }
    // Holds the chip label, not the query value; genderQuery maps it, so the initial "全部" is sent
    // as "全部".
    val selectedGender = remember { mutableStateOf<String?>("全部") }
    // Applied age bounds kept as raw text; loadNearby turns blank or non-numeric text into 0.
    val minAge = remember { mutableStateOf("") }
    val maxAge = remember { mutableStateOf("") }
    // Draft bounds handed to the age filter dialog along with the applied minAge and maxAge.
    val tempMin = remember { mutableStateOf("") }
    val tempMax = remember { mutableStateOf("") }
    val nearbyUsers = remember { mutableStateOf<List<NearbyUserDTO>>(emptyList()) }
    // Plain mutable sets rather than Compose state, so adding ids does not trigger recomposition
    // by itself; the LaunchedEffect fills them once and the same instances go to the list content,
    // the greet dialog and the load helpers.
    val friendIds = remember { mutableSetOf<String>() }
    val sentRequestIds = remember { mutableSetOf<String>() }
    val permissionDenied = remember { mutableStateOf(false) }
    val needGoToSettings = remember { mutableStateOf(false) }
    // Reset to false just before the permission launcher starts, and set to true when its callback
    // runs.
    val permissionCallbackReceived = remember { mutableStateOf(false) }
    val showFilterDialog = remember { mutableStateOf(false) }
    val sendResult = remember { mutableStateOf("") }
    // shareCount and isMember go to the list content, and shareCount also appears in the share
    // dialog text; nothing in this composable writes either.
    val shareCount = remember { mutableStateOf(0) }
    val isMember = remember { mutableStateOf(false) }
    // The user that a greet or share flow targets; both dialogs render only while it is non-null,
    // and dismissing the greet dialog clears it.
    val selectedUser = remember { mutableStateOf<NearbyUserDTO?>(null) }
    val showShareDialog = remember { mutableStateOf(false) }
    val requestMessage = remember { mutableStateOf("") }
    val showGreetDialog = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    // 虚拟用户排在最后，其余按距离由近到远
    val sortedNearbyUsers = remember {
        // derivedStateOf reruns the sort only when nearbyUsers.value changes, and remember keeps
        // the derived state across recompositions.
        derivedStateOf {
            // Each user is paired with its parsed distance and virtual flag for the comparators
            // and unwrapped afterwards; for example "1.2km" sorts as 1200.0, and an unreadable
            // distance sorts as Double.MAX_VALUE.
            nearbyUsers.value
                .map { Triple(it, distanceMeters(it.distance), it.isVirtualUser) }
                .sortedWith(NearbyPeopleThenDistanceComparator(NearbyPeopleFlagComparator()))
                .map { it.first }
        }
    }

    // Asks for fine and coarse location together; the result arrives as a map from permission name
    // to granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        permissionCallbackReceived.value = true
        // Any granted entry counts, so a coarse-only grant still proceeds, which matches
        // hasLocationPermission accepting either permission; an empty map takes the denied branch.
        if (grants.values.any { it }) {
            hasLocationPermission.value = true
            permissionDenied.value = false
            needGoToSettings.value = false
            // force = true skips the cache check, so a fresh grant always re-queries around the
            // new fix.
            refreshNearbyData(
                context, scope, refreshing, loading, lat, lng, selectedGender, minAge, maxAge,
                nearbyUsers, friendIds, sentRequestIds, true
            )
        } else {
            permissionDenied.value = true
            // 系统不再弹窗时只能去设置里开启
            needGoToSettings.value = activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            // The denied path still loads, but without calling locate, so the query uses whatever
            // coordinates are held: the cached ones, or 0.0/0.0.
            loadNearbyAt(scope, loading, lat, lng, selectedGender, minAge, maxAge, nearbyUsers)
        }
    }

    // Keyed on Unit, so it runs once per entry into composition, and the friend data is loaded
    // before any nearby query starts.
    LaunchedEffect(Unit) {
        // 已是好友 / 已申请的用户
        val friends = UserRepository.getFriends()
        // A failed fetch leaves the set unchanged and is not reported.
        if (friends is Result.Success) friendIds.addAll(friends.data.map { it.id })
        val outgoing = UserRepository.listOutgoingFriendRequests()
        // Only pending outgoing requests count as sent; a request in any other status leaves that
        // user's add button enabled unless they are already a friend.
        if (outgoing is Result.Success) sentRequestIds.addAll(outgoing.data.filter { it.status == "pending" }.map { it.target_id })
        // A valid cache puts the last list and its coordinates on screen right away, before
        // permission is checked.
        if (NearbyCache.hasValidCache()) {
            nearbyUsers.value = NearbyCache.users
            lat.value = NearbyCache.lat
            lng.value = NearbyCache.lng
        }
        // With permission the refresh is not forced, so after locate updates lat/lng a still-valid
        // cache is reused instead of queried.
        if (hasLocationPermission.value) {
            refreshNearbyData(
                context, scope, refreshing, loading, lat, lng, selectedGender, minAge, maxAge,
                nearbyUsers, friendIds, sentRequestIds, false
            )
        } else {
            // Rechecks permission first and otherwise launches the system request; the launcher
            // callback then takes over the load.
            requestLocationPermission(
                context, scope, activity, permissionLauncher, hasLocationPermission, loading, lat, lng,
                selectedGender, minAge, maxAge, nearbyUsers, friendIds, sentRequestIds, permissionDenied,
                needGoToSettings, permissionCallbackReceived
            )
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        // Receives the state holders themselves, so the content can both read and write the same
        // values this composable and its dialogs use.
        NearbyPeopleScreenContent(
            onBack, hasLocationPermission, context, scope, refreshing, loading, lat, lng, selectedGender,
            minAge, maxAge, nearbyUsers, friendIds, sentRequestIds, activity, permissionLauncher,
            permissionDenied, needGoToSettings, permissionCallbackReceived, showFilterDialog, sendResult,
            sortedNearbyUsers, shareCount, isMember, selectedUser, showShareDialog, requestMessage, showGreetDialog
        )
    }

    // Dismissing by tapping outside only hides the dialog and leaves minAge and maxAge as they
    // were.
    if (showFilterDialog.value) {
        Dialog(onDismissRequest = { showFilterDialog.value = false }) {
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                NearbyAgeFilterDialog(
                    tempMin, tempMax, showFilterDialog, scope, minAge, maxAge, loading, selectedGender, lat, lng, nearbyUsers
                ).Content()
            }
        }
    }

    // Requires a selected user as well as the flag, so clearing selectedUser hides the dialog too.
    if (showGreetDialog.value && selectedUser.value != null) {
        Dialog(onDismissRequest = { showGreetDialog.value = false; selectedUser.value = null }) {
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                NearbyGreetDialog(selectedUser, requestMessage, showGreetDialog, sending, scope, friendIds, sentRequestIds, sendResult)()
            }
        }
    }

    // 非会员且未分享过：分享一次后可打招呼，或开通会员
    if (showShareDialog.value && selectedUser.value != null) {
        // The confirm button starts the system share chooser (FLAG_ACTIVITY_NEW_TASK lets a
        // non-Activity context start it) and records the share right away, without waiting for the
        // chooser's outcome; the dismiss button closes the dialog and goes to membership.
        AlertDialog(
            onDismissRequest = { showShareDialog.value = false },
            title = { Text("打招呼") },
            text = { Text("分享给好友后即可向附近的人打招呼（已分享 ${shareCount.value} 次），开通会员可直接打招呼。") },
            confirmButton = {
                TextButton(onClick = {
                    val user = selectedUser.value ?: return@TextButton
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "我在用这个聊天App，快来找我聊天吧"),
                            "分享"
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    scope.launch {
                        // The user was captured before launching, so the greet dialog opens for
                        // that user even if selectedUser changes meanwhile; on an error only
                        // sendResult is set and the share dialog stays open.
                        when (val result = UserRepository.recordNearbyShare()) {
                            is Result.Success -> {
                                showShareDialog.value = false
                                // The opener is built with the captured user and invoked at once.
                                GreetDialogOpener(user, selectedUser, requestMessage, showGreetDialog)()
                            }
                            is Result.Error -> sendResult.value = result.message
                        }
                    }
                }) { Text("去分享", color = Color(0xFF07C160)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showShareDialog.value = false
                    onMembership()
                }) { Text("开通会员", color = Color(0xFFFF6B35)) }
            }
        )
    }
}

/** 性别筛选标签 */
@Composable
internal fun NearbyFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips get a green fill with white text, unselected ones grey; padding is applied
    // after background and clickable, so both the pill fill and the touch area include it.
    Text(
        text = label,
        modifier = Modifier
            .background(if (selected) Color(0xFF07C160) else Color(0xFFF0F0F0), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        color = if (selected) Color.White else Color(0xFF666666),
        fontSize = 13.sp
    )
}

/** 附近用户卡片内容：头像、昵称、性别年龄、距离、签名和添加按钮 */
internal fun nearbyUserCardContent(
    isRealUser: Boolean,
    friendIds: Set<String>,
    nearbyUser: NearbyUserDTO,
    sentRequestIds: Set<String>,
    scope: CoroutineScope,
    shareCount: MutableState<Int>,
    isMember: MutableState<Boolean>,
    selectedUser: MutableState<NearbyUserDTO?>,
    showShareDialog: MutableState<Boolean>,
    requestMessage: MutableState<String>,
    showGreetDialog: MutableState<Boolean>,
    sendResult: MutableState<String>
): @Composable ColumnScope.() -> Unit = {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The function returns the card body as a ColumnScope lambda rather than emitting it, so
        // the caller decides where it is placed, and the sets are read when that lambda composes.
        NetworkAvatar(avatarUrl = nearbyUser.avatar, name = nearbyUser.name, size = 48)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(nearbyUser.name, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
            // Builds the grey info line from whichever parts exist; for example gender "女", age 23
            // and distance "850m" give "女 · 23岁 · 850m", while gender "未知" with age 0 leaves just
            // the distance.
            val info = buildList {
                if (nearbyUser.gender.isNotEmpty() && nearbyUser.gender != "未知") add(nearbyUser.gender)
                if (nearbyUser.age > 0) add("${nearbyUser.age}岁")
                if (nearbyUser.distance.isNotEmpty()) add(nearbyUser.distance)
            }
            Text(info.joinToString(" · "), fontSize = 12.sp, color = Color(0xFF999999))
            // The signature row is left out when empty and kept to one line.
            if (nearbyUser.signature.isNotEmpty()) {
                Text(nearbyUser.signature, fontSize = 12.sp, color = Color(0xFF666666), maxLines = 1)
            }
        }
        // A user who is already a friend, or has a pending request from us, counts as taken and
        // gets a disabled button.
        val taken = nearbyUser.id in friendIds || nearbyUser.id in sentRequestIds
        // The click handler is a FriendRequestAction built from the card's state holders, and
        // FriendButtonLabel builds the label from the same two sets.
        Button(
            onClick = FriendRequestAction(
                friendIds, nearbyUser, sentRequestIds, scope, shareCount, isMember, selectedUser,
                showShareDialog, requestMessage, showGreetDialog, sendResult
            ),
            enabled = !taken,
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF07C160),
                disabledContainerColor = Color(0xFFEEEEEE)
            ),
            content = { FriendButtonLabel(friendIds, nearbyUser, sentRequestIds)(this) }
        )
    }
}

/** 查询附近用户；年龄为空或非数字时不限（0），失败时返回空列表 */
internal fun CoroutineScope.loadNearby(
    gender: String,
    minAgeStr: String,
    maxAgeStr: String,
    lat: Double,
    lng: Double,
    onResult: (List<NearbyUserDTO>) -> Unit
) {
    // Returns at once; onResult runs inside the launched coroutine once the repository answers.
    launch {
        // Blank or non-numeric age text becomes 0; for example min "18" and max "" send 18 and 0.
        val result = UserRepository.listNearbyUsers(gender, minAgeStr.toIntOrNull() ?: 0, maxAgeStr.toIntOrNull() ?: 0, lat, lng)
        // An error is delivered as an empty list, the same as a successful answer with nobody
        // nearby.
        onResult(if (result is Result.Success) result.data else emptyList())
    }
}

/**
 * 重新定位并刷新附近的人。force 为 false 时，缓存仍有效就直接用缓存。
 */
internal fun refreshNearbyData(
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
    force: Boolean
) {
    // locate runs on every call, even when the cache is then used, so lat/lng and the session
    // location are still updated.
    locate(context, lat, lng)
    // Without force, a valid cache short-circuits: the list comes from the cache and neither
    // refreshing nor loading is set.
    if (!force && NearbyCache.hasValidCache()) {
        nearbyUsers.value = NearbyCache.users
        return
    }
    refreshing.value = true
    loading.value = true
    // Reads the filter and the coordinates just written by locate at call time; if locate found no
    // fix, the previous coordinates are sent.
    scope.loadNearby(genderQuery(selectedGender.value), minAge.value, maxAge.value, lat.value, lng.value) { list ->
        nearbyUsers.value = list
        // lat/lng are read again when the answer arrives and cached with the list.
        NearbyCache.update(list, lat.value, lng.value)
        refreshing.value = false
        loading.value = false
    }
}

/**
 * 已有定位权限时直接定位并加载；否则向系统申请，结果在 permissionLauncher 的回调里处理。
 */
internal fun requestLocationPermission(
    context: Context,
    scope: CoroutineScope,
    activity: Activity?,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    hasLocationPermission: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    selectedGender: MutableState<String?>,
    minAge: MutableState<String>,
    maxAge: MutableState<String>,
    nearbyUsers: MutableState<List<NearbyUserDTO>>,
    friendIds: Set<String>,
    sentRequestIds: Set<String>,
    permissionDenied: MutableState<Boolean>,
    needGoToSettings: MutableState<Boolean>,
    permissionCallbackReceived: MutableState<Boolean>
) {
    // Rechecks the real permission rather than the state flag; when it is already granted, the
    // denial flags are cleared and the load runs directly, with no launcher.
    if (hasLocationPermission(context)) {
        hasLocationPermission.value = true
        permissionDenied.value = false
        needGoToSettings.value = false
        locate(context, lat, lng)
        // Goes through loadNearbyAt, not refreshNearbyData, so the cache is not consulted and
        // refreshing is not set.
        loadNearbyAt(scope, loading, lat, lng, selectedGender, minAge, maxAge, nearbyUsers)
        return
    }
    // Cleared before launching so that a later true marks an answer to this request.
    permissionCallbackReceived.value = false
    permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}

/** 打开本应用的系统设置页 */
internal fun goToAppSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context, and the "package" Uri
    // points the details page at this app.
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * 添加附近的人：会员或已分享过可直接打招呼（onGreet），否则带上分享次数弹出分享提示（onShare）。
 */
internal fun tryAddFriend(
    nearbyUser: NearbyUserDTO,
    scope: CoroutineScope,
    onShare: (Int, Boolean) -> Unit,
    onGreet: () -> Unit,
    onResult: (String) -> Unit
) {
    // Every callback is invoked from inside the launched coroutine, after the repository calls
    // return.
    scope.launch {
        // An error result or a null is_member reads as not a member and falls through to the share
        // check.
        val member = (UserRepository.getMembership() as? Result.Success)?.data?.is_member == true
        if (member) {
            onGreet()
            return@launch
        }
        // Reached only by non-members; a status error reports its message through onResult and
        // opens neither dialog.
        when (val status = UserRepository.getNearbyShareStatus()) {
            is Result.Success -> {
                // share_count comes from an untyped map; any Number is accepted, and a missing
                // value or another type counts as 0, so 2.0 gives 2 and a greeting, while a
                // missing value gives 0 and the share prompt.
                val count = (status.data["share_count"] as? Number)?.toInt() ?: 0
                // member is false here because members returned earlier, so onShare always
                // receives false.
                if (count > 0) onGreet() else onShare(count, member)
            }
            is Result.Error -> onResult(status.message)
        }
    }
}

/** 缓存时间，如 "14:05" */
internal fun formatCacheTime(timestamp: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))

/**
 * Either fine or coarse permission counts as granted; locate and requestLocationPermission both
 * gate on this check.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** 取最近一次定位（GPS 优先，其次网络），并记下 */
private fun locate(context: Context, lat: MutableState<Double>, lng: MutableState<Double>) {
    // Without permission lat/lng are left untouched, so callers keep the coordinates they already
    // had.
    if (!hasLocationPermission(context)) return
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // GPS is tried before network, and the first provider with a last known fix wins; if neither
    // has one, nothing is changed.
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        // getLastKnownLocation throws SecurityException when permission is missing; that provider
        // is then skipped like one with no fix.
        val loc = try {
            lm.getLastKnownLocation(provider)
        } catch (_: SecurityException) {
            null
        } ?: continue
        lat.value = loc.latitude
        lng.value = loc.longitude
        // The fix is also passed to SessionManager before returning.
        SessionManager.updateLocationLatLng(loc.latitude, loc.longitude)
        return
    }
}

/**
 * Queries and caches around the coordinates already held, without calling locate or checking the
 * cache, and toggles only loading.
 */
private fun loadNearbyAt(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    selectedGender: MutableState<String?>,
    minAge: MutableState<String>,
    maxAge: MutableState<String>,
    nearbyUsers: MutableState<List<NearbyUserDTO>>
) {
    loading.value = true
    scope.loadNearby(genderQuery(selectedGender.value), minAge.value, maxAge.value, lat.value, lng.value) { list ->
        nearbyUsers.value = list
        NearbyCache.update(list, lat.value, lng.value)
        loading.value = false
    }
}

/** 标签 → 查询值："男生"→"男"，"女生"→"女"，其余 "全部" */
private fun genderQuery(label: String?): String = when (label) {
    "男生" -> "男"
    "女生" -> "女"
    else -> "全部"
}

/** "850m" / "1.2km" → 米；读不出时排在最后 */
private fun distanceMeters(distance: String): Double = when {
    // "km" must be tested before "m" because "1.2km" also ends with "m"; "1.2km" gives 1.2 × 1000
    // = 1200.0.
    distance.endsWith("km") -> distance.removeSuffix("km").toDoubleOrNull()?.times(1000)
    // "850m" gives 850.0; text with a non-numeric prefix gives null, which becomes
    // Double.MAX_VALUE.
    distance.endsWith("m") -> distance.removeSuffix("m").toDoubleOrNull()
    else -> null
} ?: Double.MAX_VALUE
