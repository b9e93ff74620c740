/*
 * Declares the group chat screen as a composable that takes the group's id and name, any pending
 * messages and navigation callbacks, and keeps its per-screen state in remember so values survive
 * recomposition.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.example.chatapp.ChatApplication
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.launch

/**
 * Only groupId, groupName and onBack must be passed; the other callbacks default to no-ops and the
 * pending list to empty.
 */
@Composable
fun GroupMessageScreen(
    groupId: String,
    groupName: String,
    initialPendingMessages: List<PendingMessage> = emptyList(),
    onBack: () -> Unit,
    onGroupSettings: () -> Unit = {},
    onGroupNotices: () -> Unit = {},
    onGroupFiles: () -> Unit = {},
    onGroupAnnouncements: () -> Unit = {}
) {
    // Wrapping in remember means getInstance runs only on first composition.
    val localRepo = remember { LocalMessageRepository.getInstance(ChatApplication.instance) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts empty and is replaced as a whole map.
    var friendRemarks by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var groupBurnMessage by remember { mutableStateOf<Message?>(null) } // 记录当前正在显示焚烧界面的消息
    var groupBurnCountdown by remember { mutableStateOf(0) } // 记录当前焚烧倒计时

}
