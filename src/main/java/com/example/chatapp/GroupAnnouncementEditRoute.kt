/*
 * Builds the destination for editing a group announcement: it loads the current text through
 * loadGroupAnnouncement into remembered state and passes it to the screen. After the screen
 * reports a successful save, it copies the new text into the matching mock group and goes back.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.ui.screens.GroupAnnouncementEditScreen

// 编辑群公告页
internal class GroupAnnouncementEditRoute(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val groupId = backStackEntry.arguments?.getString("groupId")
        if (groupId != null) {
            // Holds an empty string until the load completes, and stays empty if the request
            // fails, since the loader writes only on success.
            val currentAnnouncement = remember { mutableStateOf("") }
            LaunchedEffect(groupId) {
                loadGroupAnnouncement(groupId, currentAnnouncement)
            }
            GroupAnnouncementEditScreen(
                groupId = groupId,
                initialAnnouncement = currentAnnouncement.value,
                onBack = { navController.popBackStack() },
                onSaveSuccess = { newValue ->
                    val index = mockGroupChats.indexOfFirst { it.id == groupId }
                    if (index >= 0) {
                        val group = mockGroupChats[index]
                        mockGroupChats[index] = group.copy(announcement = newValue)
                    }
                    navController.popBackStack()
                }
            )
        }
    }
}
