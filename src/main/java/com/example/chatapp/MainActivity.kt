package com.example.chatapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.chatapp.data.Chat
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.User
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.dto.VersionInfoDTO
import com.example.chatapp.ui.components.BottomNavBar
import kotlinx.coroutines.launch

/**
 * 唯一的 Activity：显示 ChatApp，并把通知或链接带来的 Intent 交给 App.updatePendingIntent，由 ChatApp 收集后跳转。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            handleIntent(intent)
        } catch (e: Exception) {
            Log.e("MainActivity", "加载失败", e)
            setContent(content = ComposableSingletonsMainActivityKt.loadFailedText)
            return
        }
        try {
            setContent(content = ComposableSingletonsMainActivityKt.themedApp)
        } catch (e: Exception) {
            Log.e("MainActivity", "启动失败", e)
            setContent(content = ComposableSingletonsMainActivityKt.startFailedText)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    // 通知的 action 与字符串 extras，以及链接里的查询参数（如 inviter_id）
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val extras = mutableMapOf<String, String>()
        intent.extras?.keySet()?.forEach { key -> intent.getStringExtra(key)?.let { extras[key] = it } }
        intent.data?.let { uri -> uri.queryParameterNames.forEach { key -> uri.getQueryParameter(key)?.let { extras[key] = it } } }
        val action = intent.action?.takeIf { it != Intent.ACTION_MAIN }
        if (action != null || extras.isNotEmpty()) (application as App).updatePendingIntent(action, extras)
    }
}

@Composable
fun ChatApp() {
    val navController = rememberNavController()
    val currentTabState = remember { mutableStateOf("home") }
    var currentTab by currentTabState
    var showBottomBar by remember { mutableStateOf(true) }
    val isLoggedInState = remember { mutableStateOf(SessionManager.isLoggedIn()) }
    var isLoggedIn by isLoggedInState
    val scope = rememberCoroutineScope()

    // Version update
    var showUpdateDialog by remember { mutableStateOf(false) }
    var latestVersion by remember { mutableStateOf(VersionInfoDTO()) }

    // Check for updates on app launch
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Register logout listener
    androidx.compose.runtime.LaunchedEffect(isLoggedIn) {
        com.example.chatapp.service.HeartbeatManager.getInstance(ctx).setLogoutListener(
            com.example.chatapp.service.HeartbeatManager.LogoutListener { reason, message ->
                com.example.chatapp.util.LogoutHandler.handleForceLogout(ctx, reason, message)
                scope.launch { clearSession(ctx, isLoggedInState) }
            }
        )
    }
    var pendingInviterId by remember { mutableStateOf((ctx.applicationContext as? com.example.chatapp.App)?.pendingIntentExtras?.get("inviter_id") ?: "") }
    LaunchedEffect(Unit) {
        com.example.chatapp.network.AuthInterceptor.setOnTokenInvalid { scope.launch { clearSession(ctx, isLoggedInState) } }
        val versionCode = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
        val result = com.example.chatapp.network.UserRepository.checkUpdate(versionCode)
        if (result is com.example.chatapp.network.Result.Success && result.data.has_update) {
            latestVersion = result.data
            showUpdateDialog = true
        }
    }

    // Navigation event handling
    val appContext = ctx.applicationContext as? com.example.chatapp.App
    var pendingNavigation by remember { mutableStateOf<String?>(null) }
    var pendingNavArgs by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Process pending notification navigation after login
    androidx.compose.runtime.LaunchedEffect(isLoggedIn) {
        if (isLoggedIn && pendingNavigation != null) {
            val action = pendingNavigation!!
            val args = pendingNavArgs
            pendingNavigation = null
            pendingNavArgs = emptyMap()
            when (action) {
                "OPEN_GROUP_CHAT" -> {
                    val groupId = args["groupId"]
                    if (groupId != null) navController.navigate("group_detail/$groupId")
                }
                "OPEN_PRIVATE_CHAT" -> {
                    val friendId = args["friendId"]
                    if (friendId != null) navController.navigate("chat_detail/$friendId")
                }
                "OPEN_NEW_FRIENDS" -> {
                    navController.navigate("new_friends")
                }
            }
        }
    }

    // Collect navigation events
    androidx.compose.runtime.LaunchedEffect(Unit) {
        appContext?.pendingIntent?.collect { event ->
            if (isLoggedIn) {
                when (event.action) {
                    "OPEN_GROUP_CHAT" -> event.args["groupId"]?.let { navController.navigate("group_detail/$it") }
                    "OPEN_PRIVATE_CHAT" -> event.args["friendId"]?.let { navController.navigate("chat_detail/$it") }
                    "OPEN_NEW_FRIENDS" -> navController.navigate("new_friends")
                }
            } else {
                // Keep it until the user has logged in
                pendingNavigation = event.action
                pendingNavArgs = event.args
            }
        }
    }
    var unreadFriendRequestCount by remember { mutableStateOf(0) }
    val serviceChatUnreadCountState = remember { mutableStateOf(0) }
    var serviceChatUnreadCount by serviceChatUnreadCountState
    val chatList = remember { mutableStateOf<List<Chat>>(emptyList()) }
    val groupConvoList = remember { mutableStateOf<List<GroupChatConversation>>(emptyList()) }

    // Add a refresh key for home screen
    val homeRefreshKeyState = remember { mutableStateOf(0) }
    var homeRefreshKey by homeRefreshKeyState
    var homeScrollKey by remember { mutableStateOf(0) }
    val profileRefreshKeyState = remember { mutableStateOf(0) }
    var profileRefreshKey by profileRefreshKeyState
    // Post data shared across screens
    val postRefreshKeyState = remember { mutableStateOf(0L) }
    var postRefreshKey by postRefreshKeyState
    val postCommentOverridesState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var postCommentOverrides by postCommentOverridesState
    val postLikeOverridesState = remember { mutableStateOf<Map<String, Pair<Boolean, Int>>>(emptyMap()) }
    var postLikeOverrides by postLikeOverridesState
    val postShareOverridesState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var postShareOverrides by postShareOverridesState

    // Ask for location permission
    val locationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.any { it }
        if (granted) {
            scope.launch {
                // Report the last known location
                try {
                    val lm = ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
                    for (provider in listOf(android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER)) {
                        if (!lm.isProviderEnabled(provider)) continue
                        @Suppress("MissingPermission")
                        val loc = lm.getLastKnownLocation(provider) ?: continue
                        com.example.chatapp.network.SessionManager.updateLocationLatLng(loc.latitude, loc.longitude)
                        com.example.chatapp.network.UserRepository.updateMyLocationByLatLng(loc.latitude, loc.longitude)
                        break
                    }
                } catch (_: Exception) {}
            }
        }
    }

    val refreshUnreadRequests: () -> Unit = {
        scope.launch {
            unreadFriendRequestCount = com.example.chatapp.network.UserRepository.countUnreadFriendRequests()
        }
    }

    // Start services and load unread counts when logged in
    androidx.compose.runtime.LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            SessionManager.getCachedUser()?.let { com.example.chatapp.data.currentUser.value = it }
            refreshUnreadRequests()
            val svcResult = com.example.chatapp.network.UserRepository.getServiceChatUnreadCount()
            if (svcResult is com.example.chatapp.network.Result.Success) {
                serviceChatUnreadCount = svcResult.data
                android.util.Log.d("MainActivity", "Service chat unread count: ${svcResult.data}")
            } else {
                android.util.Log.e("MainActivity", "Failed to get service chat unread count: ${svcResult}")
            }
            // Start global services
            com.example.chatapp.data.RecallManager.getInstance(ctx).startPolling()
            (ctx.applicationContext as? com.example.chatapp.App)?.startMessageService()
            (ctx.applicationContext as? com.example.chatapp.App)?.startHeartbeatService()
            // Cache friends and groups locally
            scope.launch {
                cacheFriendsAndGroups(ctx)
            }

            // Request notification permission + guide to settings
            (ctx.applicationContext as? com.example.chatapp.App)?.let { app ->
                if (!app.checkAndRequestNotificationPermission()) {
                    android.app.AlertDialog.Builder(ctx)
                        .setTitle("开启通知提醒")
                        .setMessage("为了确保您能及时收到新消息，请开启通知权限。点击确定前往设置。")
                        .setPositiveButton("去设置") { _, _ ->
                            app.openNotificationSettings()
                        }
                        .setNegativeButton("稍后再说", null)
                        .show()
                }
            }

            // Check battery optimization - prompt to exempt for background messages
            try {
                val powerManager = ctx.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
                val isIgnoring = powerManager.isIgnoringBatteryOptimizations(ctx.packageName)
                if (!isIgnoring) {
                    android.app.AlertDialog.Builder(ctx)
                        .setTitle("允许后台运行")
                        .setMessage("为了确保在后台也能收到消息，请允许应用在后台运行。点击确定前往设置。")
                        .setPositiveButton("去设置") { _, _ ->
                            try {
                                val intent = android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                intent.data = android.net.Uri.parse("package:${ctx.packageName}")
                                intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                ctx.startActivity(intent)
                            } catch (_: Exception) {
                                val intent = android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
                                intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                ctx.startActivity(intent)
                            }
                        }
                        .setNegativeButton("稍后再说", null)
                        .show()
                }
            } catch (_: Exception) {}

            // Request location permission + upload
            val locPerm = androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!locPerm) {
                locationPermissionLauncher.launch(arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            } else {
                scope.launch {
                    // Report the last known location
                    try {
                        val lm = ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
                        for (provider in listOf(android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER)) {
                            if (!lm.isProviderEnabled(provider)) continue
                            @Suppress("MissingPermission")
                            val loc = lm.getLastKnownLocation(provider) ?: continue
                            com.example.chatapp.network.SessionManager.updateLocationLatLng(loc.latitude, loc.longitude)
                            com.example.chatapp.network.UserRepository.updateMyLocationByLatLng(loc.latitude, loc.longitude)
                            break
                        }
                    } catch (_: Exception) {}
                }
            }
        } else {
            // User logged out - stop services & clear badge
            com.example.chatapp.data.RecallManager.getInstance(ctx).stopPolling()
            (ctx.applicationContext as? com.example.chatapp.App)?.stopMessageService()
            com.example.chatapp.notification.BadgeHelper.clearBadge(ctx)
        }
    }

    // Listen for service chat unread update broadcast
    androidx.compose.runtime.DisposableEffect(isLoggedIn) {
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context?, intent: android.content.Intent?) {
                serviceChatUnreadCount = intent?.getIntExtra("count", 0) ?: 0
            }
        }
        val filter = android.content.IntentFilter("com.example.chatapp.SERVICE_CHAT_UNREAD_UPDATED")
        if (isLoggedIn) androidx.core.content.ContextCompat.registerReceiver(ctx, receiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose {
            // The receiver is only registered while logged in
            try {
                ctx.unregisterReceiver(receiver)
            } catch (_: Exception) {}
        }
    }

    // Poll local storage every 3 seconds to pick up incoming messages
    androidx.compose.runtime.LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) return@LaunchedEffect
        val repo = com.example.chatapp.data.local.LocalMessageRepository.getInstance(ctx)
        var pollCount = 0
        while (true) {
            kotlinx.coroutines.delay(3000)
            pollCount++
            // Load DM threads from local
            val localChats = repo.getAllLocalChats()
            val localGroups = repo.getAllLocalGroupChats()
            chatList.value = localChats.map { c ->
                Chat(
                    id = c.chatId,
                    user = User(id = c.targetId, name = c.targetName.ifEmpty { "未命名" }, avatar = c.targetAvatar, ""),
                    lastMessage = c.lastMessage,
                    lastTime = c.lastTime,
                    unreadCount = c.unreadCount,
                    false,
                    false
                )
            }
            // Load group threads from local
            groupConvoList.value = localGroups.map { g ->
                GroupChatConversation(
                    groupChat = GroupChat(id = g.groupId, name = g.groupName, ownerId = "", avatar = g.groupAvatar, remark = g.remark, memberCount = g.memberCount),
                    lastMessage = g.lastMessage,
                    lastTime = g.lastTime,
                    unreadCount = g.unreadCount,
                    false,
                    false
                )
            }
            // Fetch pending friend request count
            var pendingCount = 0
            val frResult = com.example.chatapp.network.UserRepository.listFriendRequests()
            if (frResult is com.example.chatapp.network.Result.Success) {
                pendingCount = frResult.data.count { !it.is_read && it.status == "pending" }
            }
            // Fetch pending group invitation count
            val invResult = com.example.chatapp.network.UserRepository.listGroupInvitations()
            if (invResult is com.example.chatapp.network.Result.Success) {
                pendingCount += invResult.data.count { !it.is_read && it.status == "pending" }
            }
            // Fetch pending group join request count
            val groupJoinResult = com.example.chatapp.network.UserRepository.listAllGroupJoinRequests()
            if (groupJoinResult is com.example.chatapp.network.Result.Success) {
                pendingCount += groupJoinResult.data.count { !it.is_read && it.status == "pending" }
            }
            unreadFriendRequestCount = pendingCount

            // Refresh customer service unread count on every second poll
            if (pollCount % 2 == 0) {
                val svcResultPeriodic = com.example.chatapp.network.UserRepository.getServiceChatUnreadCount()
                if (svcResultPeriodic is com.example.chatapp.network.Result.Success) {
                    serviceChatUnreadCount = svcResultPeriodic.data
                }
            }
            // Update app icon badge with chat, group and pending request counts
            val chatUnread = chatList.value.sumOf { it.unreadCount }
            val groupUnread = groupConvoList.value.sumOf { it.unreadCount }
            com.example.chatapp.notification.BadgeHelper.updateBadge(ctx, chatUnread + groupUnread + pendingCount)
        }
    }

    // 监听回到首页时刷新首页数据
    val previousRoute = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }

    androidx.compose.runtime.DisposableEffect(navController) {
        val destinationListener = androidx.navigation.NavController.OnDestinationChangedListener { _, destination, _ ->
            if (previousRoute.value == "create_group" && destination.route == "home") {
                // Reload chat + groups from local DB after creating a group
                homeRefreshKey++
            }
            // 从私聊页/群聊页返回首页时，刷新首页数据
            if (previousRoute.value == "chat_detail/{friendId}" && destination.route == "home") {
                homeRefreshKey++
            }
            if (previousRoute.value == "group_detail/{groupId}" && destination.route == "home") {
                homeRefreshKey++
            }
            // Refresh red dot on exiting customer service page
            if (previousRoute.value == "customer_service" && destination.route != "customer_service") {
                scope.launch {
                    com.example.chatapp.network.UserRepository.clearServiceChatUnread()
                    serviceChatUnreadCount = 0
                }
            }
            previousRoute.value = destination.route
            showBottomBar = destination.route in listOf("contacts", "profile", "home", "discover")
        }
        navController.addOnDestinationChangedListener(destinationListener)
        onDispose { navController.removeOnDestinationChangedListener(destinationListener) }
    }

    if (!isLoggedIn) {
        // 未登录状态：显示登录/注册/协议/隐私政策相关页面
        // 邀请链接带来的邀请人：直接打开注册页一次（返回即登录页，之后退出登录也回登录页）
        LaunchedEffect(pendingInviterId) { if (pendingInviterId.isNotEmpty()) { navController.navigate("register"); pendingInviterId = "" } }
        NavHost(navController = navController, startDestination = "login") {
            composable("login") {
                loginRoute(scope, ctx, { isLoggedIn = it }, navController)
            }

            composable("forgot_password") {
                forgotPasswordRoute(navController)
            }

            composable("user_agreement") {
                UserAgreementRoute(navController)
            }

            composable("privacy_policy") {
                PrivacyPolicyRoute(navController)
            }

            // 注册页面
            composable("register") {
                registerRoute(appContext, scope, { pendingInviterId = it }, ctx, { isLoggedIn = it }, navController)
            }
        }
        return
    } else {
        // 已登录状态：显示主应用
        var totalUnread = chatList.value.sumOf { it.unreadCount } + groupConvoList.value.sumOf { it.unreadCount }
        Scaffold(
            bottomBar = {
                if (showBottomBar) {
                    BottomNavBar(
                        currentTab = currentTab,
                        onTabClick = { tab ->
                            currentTab = tab
                            navController.navigate(tab) {
                                popUpTo(navController.graph.startDestinationId) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        unreadMessageCount = totalUnread,
                        pendingFriendRequestCount = unreadFriendRequestCount,
                        serviceChatUnreadCount = serviceChatUnreadCount,
                        onHomeTabClick = {
                            if (currentTab == "home") {
                                // Already on home tab - scroll to top
                                homeScrollKey++
                            } else {
                                // Not on home tab - switch to home tab
                                currentTab = "home"
                                navController.navigate("home") {
                                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                                homeScrollKey++
                            }
                        }
                    )
                }
            }
        ) { innerPadding ->
            NavHost(navController = navController, startDestination = "home") {
                composable("home") {
                    HomeRouteContent(currentTabState, homeRefreshKey, homeScrollKey, scope, navController, chatList, ctx, groupConvoList)(this, it)
                }

                composable("contacts") {
                    ContactsRouteContent(currentTabState, navController)(this, it)
                }

                composable("discover") {
                    DiscoverRoute(currentTabState, postRefreshKeyState, postCommentOverridesState, postLikeOverridesState, postShareOverridesState, navController)
                }

                composable("profile") {
                    ProfileTabContent(currentTabState, profileRefreshKeyState, navController, serviceChatUnreadCountState)(this, it)
                }

                composable("membership") {
                    MembershipRoute(navController).content(this, it)
                }

                composable("invite") {
                    InviteComposable(navController)(this, it)
                }

                composable("pay/{plan}", arguments = listOf(navArgument("plan") { type = NavType.StringType })) {
                    PayRoute(navController, scope)(this, it)
                }

                composable("agreement") {
                    AgreementRoute(navController)(this, it)
                }

                composable("my_posts") {
                    MyPostsRouteContent(navController, postCommentOverridesState, postLikeOverridesState, postShareOverridesState)(this, it)
                }

                composable("my_comments") {
                    MyCommentsRouteContent(navController)(this, it)
                }

                composable("publish_post") {
                    PublishPostRouteContent(navController, postRefreshKeyState)(this, it)
                }

                composable("post_detail/{postId}", arguments = listOf(navArgument("postId") { type = NavType.StringType })) {
                    PostDetailRoute(navController, postCommentOverridesState, postLikeOverridesState, postShareOverridesState)(this, it)
                }

                composable("chat_detail/{friendId}", arguments = listOf(
                    navArgument("friendId") { type = NavType.StringType }
                )) {
                    FriendDetailContent(chatList, navController, ctx)(this, it)
                }

                composable("settings") {
                    SettingsRouteContent(navController, scope, ctx, isLoggedInState)(this, it)
                }

                composable("profile_edit") {
                    ProfileEditRouteContent(navController)(this, it)
                }

                composable("edit_field/{fieldType}", arguments = listOf(navArgument("fieldType") { type = NavType.StringType })) {
                    EditFieldRouteContent(navController)(this, it)
                }

                composable("account_security") {
                    AccountSecurityRouteContent(navController)(this, it)
                }

                composable("privacy") {
                    PrivacySettingsRouteContent(navController)(this, it)
                }

                composable("blacklist") {
                    BlacklistRouteContent(navController)(this, it)
                }

                composable("friend_permissions") {
                    FriendPermissionsRouteContent(navController)(this, it)
                }

                composable("notification") {
                    NotificationSettingsRoute(navController)
                }

                composable("storage") {
                    StorageRoute(navController)
                }

                composable("customer_service") {
                    CustomerServiceRoute(navController)
                }

                composable("about") {
                    AboutRoute(navController)
                }

                composable("user_agreement") {
                    UserAgreementRoute(navController)
                }

                composable("privacy_policy") {
                    PrivacyPolicyRoute(navController)
                }

                // 好友详情页
                composable("friend_detail/{userId}?source={source}", arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("source") { type = NavType.StringType; nullable = true }
                )) {
                    with(FriendDetailComposable(navController, chatList)) { Content(it) }
                }

                composable("friend_edit/{userId}", arguments = listOf(
                    navArgument("userId") { type = NavType.StringType }
                )) {
                    FriendEditDestination(navController, chatList, homeRefreshKeyState)(this, it)
                }

                // 群组页面
                composable("group_list") {
                    GroupChatListDestination(navController)(this, it)
                }

                composable("group_detail/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    GroupMessageDestination(groupConvoList, navController)(this, it)
                }

                composable("group_info/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    GroupDetailComposable(navController, ctx, scope, groupConvoList, homeRefreshKeyState)(this, it)
                }

                composable("edit_group_remark/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    EditGroupRemarkRoute(navController, scope, groupConvoList, ctx, homeRefreshKeyState).content(this, it)
                }

                composable("edit_group_announcement/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    GroupAnnouncementEditRoute(navController).content(this, it)
                }

                composable("group_member_list/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    GroupMemberListRoute(navController).content(this, it)
                }

                composable("select_friend_for_invite/{groupId}/{memberIds}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType },
                    navArgument("memberIds") { type = NavType.StringType }
                )) {
                    InviteFriendsRoute(navController).content(this, it)
                }

                composable("select_member_for_remove/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    SelectMemberForRemoveComposable(navController)(this, it)
                }

                composable("select_new_owner/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    SelectNewOwnerComposable(navController)(this, it)
                }

                composable("group_manage/{groupId}?isOwner={isOwner}&isVerifyJoin={isVerifyJoin}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType },
                    navArgument("isOwner") { type = NavType.BoolType; defaultValue = false },
                    navArgument("isVerifyJoin") { type = NavType.BoolType; defaultValue = false }
                )) {
                    GroupManageComposable(navController)(this, it)
                }

                composable("add_group_admin/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    AddGroupAdminComposable(navController)(this, it)
                }

                composable("remove_group_admin/{groupId}", arguments = listOf(
                    navArgument("groupId") { type = NavType.StringType }
                )) {
                    RemoveGroupAdminComposable(navController)(this, it)
                }

                // 新朋友入口
                composable("new_friends") {
                    NewFriendsComposable(refreshUnreadRequests, navController)(this, it)
                }

                composable("group_join_request_detail/{json}", arguments = listOf(navArgument("json") { type = NavType.StringType })) {
                    GroupJoinRequestDetailRoute(navController, refreshUnreadRequests)(this, it)
                }

                composable("group_invitation_detail/{json}", arguments = listOf(navArgument("json") { type = NavType.StringType })) {
                    GroupInvitationDetailRoute(navController, refreshUnreadRequests)(this, it)
                }

                composable("friend_request_detail/{json}", arguments = listOf(navArgument("json") { type = NavType.StringType })) {
                    FriendRequestDetailRoute(navController, refreshUnreadRequests, scope, ctx, homeRefreshKeyState)(this, it)
                }

                composable("add_friend") {
                    AddFriendRoute(navController)(this, it)
                }

                composable("create_group") {
                    CreateGroupRoute(navController, ctx, scope, homeRefreshKeyState)(this, it)
                }

                composable("nearby_people") {
                    NearbyPeopleRoute(navController)(this, it)
                }

                composable("forward/{messageIds}/{isGroup}", arguments = listOf(
                    navArgument("messageIds") { type = NavType.StringType },
                    navArgument("isGroup") { type = NavType.StringType }
                )) {
                    ForwardRoute(navController)(this, it)
                }
            }
        }
    }

    // Version update dialog
    if (showUpdateDialog) {
        com.example.chatapp.ui.components.AppUpdateDialog(
            versionInfo = latestVersion,
            onDismiss = { showUpdateDialog = false },
            onDownload = {}
        )
    }
}

private suspend fun cacheFriendsAndGroups(context: Context) {
    val repo = com.example.chatapp.data.local.LocalMessageRepository.getInstance(context)
    // Cache all friends
    val friendsResult = com.example.chatapp.network.UserRepository.getFriends()
    if (friendsResult is com.example.chatapp.network.Result.Success) {
        val localFriends = friendsResult.data.map { f ->
            com.example.chatapp.data.local.entity.LocalFriend(
                id = f.id, name = f.name, avatar = f.avatar, remark = f.remark,
                phone = f.phone, status = f.status.ifEmpty { "离线" }
            )
        }
        repo.saveFriends(localFriends)
    }
    // Cache all group chats
    val groupsResult = com.example.chatapp.network.UserRepository.listAllGroups()
    if (groupsResult is com.example.chatapp.network.Result.Success) {
        val localGroups = groupsResult.data.map { g ->
            com.example.chatapp.data.local.entity.LocalGroupChat(
                groupId = g.id,
                groupName = g.name,
                groupAvatar = g.avatar,
                lastMessage = "",
                lastTime = "",
                remark = g.remark ?: "",
                memberCount = g.member_count
            )
        }
        for (lg in localGroups) {
            repo.ensureGroupChatExists(lg)
        }
    }
}
