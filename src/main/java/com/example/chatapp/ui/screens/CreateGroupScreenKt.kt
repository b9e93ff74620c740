/*
 * Builds a two-page screen for creating a group chat: the first page loads contacts, filters them
 * by a search query and lets the user pick members; the second page sets the group avatar and
 * name. All state is held here. Name, page flag, error, creating flag and avatar URL are kept as
 * MutableState objects and passed whole to child composables, so writes made by children show up
 * here on the next recomposition. The contact list loads once, and ids from local chats mark which
 * contacts appear in the recent section.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.FileRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.launch

/**
 * Takes onGroupCreated with a no-op default and passes it unchanged to CreateGroupTopBar, together
 * with the shared states that the top bar can read and write.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onGroupCreated: (groupId: String, groupName: String, members: List<String>) -> Unit = { _, _, _ -> },
    modifier: Modifier = Modifier
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // The state object is kept alongside the delegated var so the same instance can go to the top
    // bar, the name item and the clear icon while this function reads it as a plain String.
    val groupNameState = remember { mutableStateOf("") }
    var groupName by groupNameState
    var searchQuery by remember { mutableStateOf("") }
    // A snapshot state list, so adding or removing a friend from any row, the selected row or the
    // top bar recomposes every reader of the selection.
    val selectedMembers = remember { mutableStateListOf<FriendDTO>() }
    var friends by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    var recentFriends by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    // Starts true so the spinner shows before the first fetch; the effect below clears it whether
    // the fetch succeeds or not.
    var isLoading by remember { mutableStateOf(true) }
    val showCreatePageState = remember { mutableStateOf(false) }
    var showCreatePage by showCreatePageState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    val createErrorState = remember { mutableStateOf("") }
    var createError by createErrorState
    val groupAvatarUrlState = remember { mutableStateOf("") }
    var groupAvatarUrl by groupAvatarUrlState
    var groupAvatarLocalUri by remember { mutableStateOf<Uri?>(null) }
    var isUploadingAvatar by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // GetContent gives a null uri when the picker is cancelled, and in that case nothing changes.
    val avatarLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The local URI is set before the upload starts, so the preview can show the picked
            // image at once. If the upload fails, the previous preview is restored and
            // groupAvatarUrl keeps its old value.
            val previousLocalUri = groupAvatarLocalUri
            groupAvatarLocalUri = uri
            scope.launch {
                isUploadingAvatar = true
                try {
                    // Reads the whole picked file into memory. If the stream is null, no upload is
                    // made, the new local preview stays and groupAvatarUrl is unchanged.
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    if (bytes != null) {
                        // The key is the byte count plus the signed byte sum mod 100000, for
                        // example bytes [10, -5, 20] give "3_25"; a negative sum gives a negative
                        // remainder.
                        val inputHash = bytes.size.toString() + "_" + (bytes.sum() % 100000)
                        // The current groupAvatarUrl is passed in with the key; on success the
                        // returned string replaces it.
                        val result = FileRepository.uploadImageIfChanged(bytes, "avatar.jpg", groupAvatarUrl, inputHash)
                        if (result is Result.Success) {
                            groupAvatarUrl = result.data
                        } else {
                            groupAvatarLocalUri = previousLocalUri
                            createError = "头像上传失败"
                        }
                    }
                } catch (e: Exception) {
                    groupAvatarLocalUri = previousLocalUri
                    createError = "头像上传失败"
                } finally {
                    isUploadingAvatar = false
                }
            }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled if the
    // screen leaves.
    LaunchedEffect(Unit) {
        val localRepo = LocalMessageRepository.getInstance(context)
        val localChats = localRepo.getAllLocalChats()
        // Any contact whose id equals the targetId of a local chat counts as recent.
        val recentIds = localChats.map { it.targetId }.toSet()

        // On any non-success result both lists stay empty, so the screen falls through to the "no
        // friends" text.
        when (val result = UserRepository.listContacts()) {
            is Result.Success -> {
                friends = result.data
                recentFriends = result.data.filter { it.id in recentIds }
            }
            else -> {}
        }
        isLoading = false
    }

    // Recomputed only when friends or searchQuery change. Spaces are stripped from the query and
    // from name and remark, but not from phone or id. For example, the query "li lei" becomes
    // "lilei" and matches the name "Li Lei" case-insensitively. A query of only spaces returns
    // every friend.
    val filteredFriends = remember(friends, searchQuery) {
        val q = searchQuery.replace(" ", "")
        if (q.isBlank()) {
            friends
        } else {
            friends.filter { f ->
                f.name.replace(" ", "").contains(q, ignoreCase = true) ||
                f.remark.replace(" ", "").contains(q, ignoreCase = true) ||
                f.phone.contains(q) ||
                f.id.contains(q)
            }
        }
    }

    // Fallback text given to the avatar item while no name has been typed.
    val defaultName = if (groupName.isBlank()) "群聊" else groupName

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // The filter returns false, so touches are never consumed: children still receive them,
        // and any touch down anywhere on the screen hides the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pointerInteropFilter { event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        keyboard?.hide()
                    }
                    false
                }
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp,
                tonalElevation = 0.dp
            ) {
                CreateGroupTopBar(
                    onBack = onBack,
                    selectedMembers = selectedMembers,
                    showCreatePage = showCreatePageState,
                    errorMsg = createErrorState,
                    creating = creatingState,
                    scope = scope,
                    onGroupCreated = onGroupCreated,
                    groupName = groupNameState,
                    groupAvatarUrl = groupAvatarUrlState
                )
            }

            // Switches between the two pages; showCreatePageState is handed to the top bar, which
            // is the only place shown that can flip it.
            if (showCreatePage) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 8.dp)
                ) {
                    item {
                        CreateGroupAvatarItem(
                            isUploadingAvatar = isUploadingAvatar,
                            avatarLauncher = avatarLauncher,
                            defaultName = defaultName,
                            groupAvatarLocalUri = groupAvatarLocalUri,
                            groupAvatarUrl = groupAvatarUrl
                        )
                    }
                    item {
                        CreateGroupUploadHint(isUploadingAvatar = isUploadingAvatar)
                    }
                    item {
                        GroupNameItem(groupName = groupNameState)
                    }
                    item {
                        // A new SelectedMembersItem is built on each composition of this item, and
                        // its Content is called in that receiver scope.
                        with(SelectedMembersItem(selectedMembers)) { Content() }
                    }
                    // The error and progress rows are appended only while they apply, so they
                    // appear below the member section.
                    if (createError.isNotEmpty()) {
                        item {
                            CreateGroupErrorItem(createError = createError)
                        }
                    }
                    if (creating) {
                        item { CreateGroupCreatingItem() }
                    }
                }
            } else {
                // Bound to the same groupNameState as the second page, so a name typed here
                // carries over and the clear icon empties both.
                OutlinedTextField(
                value = groupName,
                onValueChange = { groupName = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                label = { CreateGroupNameLabel() },
                trailingIcon = {
                    ClearGroupNameIcon(groupNameState).Content()
                },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black
                )
            )

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .height(40.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFCCCCCC))
            ) {
                SearchField(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it }
                )
            }

            // The selected-member strip appears only once at least one friend is picked.
            if (selectedMembers.isNotEmpty()) {
                Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                    CreateGroupSelectedRow(selectedMembers = selectedMembers)
                }
            }

            // Order matters: the spinner wins while loading. After that, an empty filtered list
            // shows the "no friends" text even when contacts exist but none match the search.
            if (isLoading) {
                Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            } else if (filteredFriends.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text("暂无好友", color = Color(0xFF999999), fontSize = 14.sp)
                }
            } else {
                val isSearching = searchQuery.isNotBlank()
                // weight(1f) lets the list take the height left in the Column under the fields and
                // the selected strip.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Recent contacts are shown only when not searching. Such a contact also
                    // appears again in the full list, and both rows share selectedMembers, so they
                    // show the same selection.
                    if (!isSearching && recentFriends.isNotEmpty()) {
                        item { CreateGroupRecentHeader() }
                        items(recentFriends.size) { index ->
                            CreateGroupFriendItem(
                                items = recentFriends,
                                index = index,
                                selectedMembers = selectedMembers
                            )
                        }
                        item { CreateGroupRecentDivider() }
                    }
                    if (isSearching) {
                        item { CreateGroupSearchResultHeader() }
                    }
                    // Rows are addressed by index into the current filteredFriends with no keys,
                    // so row identity follows position when the filter changes.
                    items(filteredFriends.size) { index ->
                        CreateGroupFriendItem(
                            items = filteredFriends,
                            index = index,
                            selectedMembers = selectedMembers
                        )
                    }
                }
            }
            }
        }
    }
}
