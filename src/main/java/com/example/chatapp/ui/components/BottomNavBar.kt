/*
 * Draws the four-tab bottom bar in a fixed order, with a count badge on three of the tabs.
 * Selection is decided by comparing currentTab with each item's route. Clicks on the Home tab go
 * to onHomeTabClick and never reach onTabClick, so the caller must handle that tab on its own.
 */
package com.example.chatapp.ui.components

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/**
 * 底部四个标签：消息（未读消息数）、通讯录（待处理好友申请数）、社区、我（客服未读数）。
 * 点击“消息”交给 onHomeTabClick（已在首页时回到顶部），其余标签交给 onTabClick。
 */
@Composable
fun BottomNavBar(
    currentTab: String,
    onTabClick: (String) -> Unit,
    unreadMessageCount: Int,
    pendingFriendRequestCount: Int,
    serviceChatUnreadCount: Int,
    onHomeTabClick: () -> Unit
) {
    // The order of this list is the order of the tabs on screen.
    val items = listOf(NavItem.Home, NavItem.Contacts, NavItem.Discover, NavItem.Profile)
    NavigationBar(containerColor = Color.White) {
        items.forEach { item ->
            val badge = when (item) {
                // Each tab takes its badge count from a different parameter. A Home count of 150
                // shows as "99+", 7 shows as "7", and 0 or less hides the badge.
                NavItem.Home -> unreadMessageCount
                NavItem.Contacts -> pendingFriendRequestCount
                // Discover never shows a badge.
                NavItem.Discover -> 0
                NavItem.Profile -> serviceChatUnreadCount
            }
            // The Home item passes no route to the caller. Its click calls onHomeTabClick, which
            // lets the caller do something other than navigate when the user is already on that
            // tab.
            NavigationBarItem(
                selected = currentTab == item.route,
                onClick = { if (item == NavItem.Home) onHomeTabClick() else onTabClick(item.route) },
                icon = {
                    BadgedBox(badge = {
                        if (badge > 0) Badge { Text(if (badge > 99) "99+" else badge.toString()) }
                    }) {
                        // The label doubles as the icon's accessibility description.
                        Icon(painterResource(item.iconRes), contentDescription = item.label)
                    }
                },
                label = { Text(item.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color(0xFF07C160),
                    selectedTextColor = Color(0xFF07C160),
                    unselectedIconColor = Color(0xFF999999),
                    unselectedTextColor = Color(0xFF999999)
                )
            )
        }
    }
}
