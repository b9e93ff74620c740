/*
 * Renders an add-friend search screen as a composable object that holds the screen's callbacks and
 * MutableState holders. Typing only edits the query. A search starts when the echoed query card is
 * tapped, which calls AddFriendScreen_doSearch with the same holders. The result list below reads
 * searching, searchResults and groupResults. It hands each row to AddFriendScreen_friendItem or
 * AddFriendScreen_groupItem, passing them the remaining shared holders. Since every value here is
 * a MutableState, any write to these holders recomposes the screen.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.network.dto.GroupSearchDTO

/**
 * Holds state passed in rather than created here, so those values live as long as the caller keeps
 * the holders, not as long as this instance.
 */
internal class AddFriendScreenLambda5(
    private val keyboardController: SoftwareKeyboardController?,
    private val onNearbyPeople: () -> Unit,
    private val onBack: () -> Unit,
    private val searchQuery: MutableState<String>,
    private val searchResults: MutableState<List<FriendDTO>>,
    private val groupResults: MutableState<List<GroupSearchDTO>>,
    private val searchError: MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val searching: MutableState<Boolean>,
    private val sendResult: MutableState<String>,
    private val friendIds: MutableState<Set<String>>,
    private val selectedUser: MutableState<FriendDTO?>,
    private val showRequestDialog: MutableState<Boolean>,
    private val groupIds: MutableState<Set<String>>,
    private val appliedGroupIds: MutableState<Set<String>>
) {
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        // Hide the soft keyboard as soon as the user touches anywhere on the screen
        androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.fillMaxSize().pointerInteropFilter { event -> if (event.action == android.view.MotionEvent.ACTION_DOWN) { keyboardController?.hide() }; false }, verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
            androidx.compose.material3.Surface(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), color = Color.White, shape = androidx.compose.ui.graphics.RectangleShape, shadowElevation = 4.dp) {
                androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth().statusBarsPadding()) {
                    androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        androidx.compose.material3.IconButton(onClick = onBack) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.ArrowBack, contentDescription = "返回", tint = Color(0xFF333333)) }
                        // Each keystroke clears searchError so an old error does not linger beside
                        // a new query; it does not run a search or clear earlier results.
                        androidx.compose.material3.OutlinedTextField(value = searchQuery.value, onValueChange = { searchQuery.value = it; searchError.value = "" }, placeholder = { androidx.compose.material3.Text("输入账号/手机号/昵称搜索", fontSize = 14.sp) }, singleLine = true, modifier = androidx.compose.ui.Modifier.weight(1f).padding(end = 12.dp), shape = RoundedCornerShape(8.dp), colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(focusedBorderColor = AppPrimaryDark, unfocusedBorderColor = Color(0xFFE0E0E0)))
                    }
                }
            }
            // The query text itself acts as the search button, and it appears only once something
            // has been typed.
            if (searchQuery.value.isNotEmpty()) {
                // The search runs through the passed scope, and its outcome reaches this screen
                // only through the state holders it is given, such as searching and the two result
                // lists.
                androidx.compose.material3.Card(modifier = androidx.compose.ui.Modifier.fillMaxWidth().clickable { AddFriendScreen_doSearch(scope = scope, searchQuery = searchQuery, searching = searching, searchError = searchError, searchResults = searchResults, groupResults = groupResults) }, colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = Color.White), content = { androidx.compose.material3.Text(text = searchQuery.value, modifier = androidx.compose.ui.Modifier.padding(16.dp)) })
                androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(1.dp))
            }
            // This test uses isBlank while the one above uses isNotEmpty, so a query of two spaces
            // shows both the search card and the nearby-people card at once.
            if (searchQuery.value.isBlank()) {
                androidx.compose.material3.Card(modifier = androidx.compose.ui.Modifier.fillMaxWidth().clickable(onClick = onNearbyPeople), colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = Color.White), content = { androidx.compose.material3.Text(text = "附近的人", modifier = androidx.compose.ui.Modifier.padding(16.dp)) })
                androidx.compose.material3.Text(text = "输入账号/手机号/昵称搜索", modifier = androidx.compose.ui.Modifier.padding(16.dp), color = Color(0xFF999999), fontSize = 14.sp)
            }
            // The message comes from sendResult, which is also handed to each group row, so a row
            // can post text that shows here above the list.
            if (sendResult.value.isNotEmpty()) { androidx.compose.material3.Text(text = sendResult.value, modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFF07C160), fontSize = 13.sp) }
            // weight(1f) gives the list the height left under the header and cards, so only the
            // results scroll.
            androidx.compose.foundation.lazy.LazyColumn(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                // The branches are checked in order. While searching, only the spinner shows, even
                // if older results are still stored. The empty message shows only when both lists
                // are empty. Otherwise user rows come first, then groups.
                if (searching.value) {
                    item { androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(24.dp), contentAlignment = androidx.compose.ui.Alignment.Center) { androidx.compose.material3.CircularProgressIndicator() } }
                } else if (searchResults.value.isEmpty() && groupResults.value.isEmpty()) {
                    item { androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(24.dp), contentAlignment = androidx.compose.ui.Alignment.Center) { androidx.compose.material3.Text(text = "暂无搜索结果", color = Color(0xFF999999), fontSize = 14.sp) } }
                } else {
                    if (searchResults.value.isNotEmpty()) {
                        // Each user row gets friendIds, selectedUser and showRequestDialog, so
                        // anything it writes to them is seen by this screen and its caller.
                        items(searchResults.value) { user -> AddFriendScreen_friendItem(user = user, friendIds = friendIds, selectedUser = selectedUser, showRequestDialog = showRequestDialog) }
                    }
                    if (groupResults.value.isNotEmpty()) {
                        // The groups header is emitted only when there are group results, so a
                        // user-only result set shows no header.
                        item { androidx.compose.material3.Text(text = "群聊", modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFF999999), fontSize = 13.sp) }
                        items(groupResults.value) { group -> AddFriendScreen_groupItem(group = group, scope = scope, groupIds = groupIds, appliedGroupIds = appliedGroupIds, sendResult = sendResult) }
                    }
                }
            }
        }
    }
}
