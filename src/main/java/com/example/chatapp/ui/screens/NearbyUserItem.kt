/*
 * Composable that renders one row of a lazy nearby-user list, found by its index into items. The
 * row is a clickable card whose click runs a FriendRequestAction. Its body comes from
 * nearbyUserCardContent, and a thin spacer follows it. The click action and the card content
 * receive the same id sets and the same state holders from the caller. That way both of them read
 * and write one shared set of dialog, share and result states. Users whose isVirtualUser is
 * exactly false get a dimmed card with a tinted background.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.example.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

class NearbyUserItem(
    private val items: List<NearbyUserDTO>,
    private val friendIds: Set<String>,
    private val sentRequestIds: Set<String>,
    private val scope: CoroutineScope,
    private val shareCount: MutableState<Int>,
    private val isMember: MutableState<Boolean>,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val showShareDialog: MutableState<Boolean>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>,
    private val sendResult: MutableState<String>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index throws.
        val nearbyUser = items[index]
        // This compares with false instead of negating, so a null isVirtualUser counts as not
        // real.
        val isRealUser = nearbyUser.isVirtualUser == false
        // Declared as var because the alpha layer is added afterwards only when needed.
        var rowModifier = Modifier.fillMaxWidth().clickable(
            onClick = FriendRequestAction(
                    friendIds = friendIds,
                    nearbyUser = nearbyUser,
                    sentRequestIds = sentRequestIds,
                    scope = scope,
                    shareCount = shareCount,
                    isMember = isMember,
                    selectedUser = selectedUser,
                    showShareDialog = showShareDialog,
                    requestMessage = requestMessage,
                    showGreetDialog = showGreetDialog,
                    sendResult = sendResult
                )
        )
        if (isRealUser) {
            // Dims the whole card to 70 percent opacity, for example when isVirtualUser is false.
            rowModifier = rowModifier.graphicsLayer { alpha = 0.7f }
        }
        Card(
            modifier = rowModifier,
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isRealUser) Color(0xFFFFFAF0) else Color.White
            ),
            content = nearbyUserCardContent(
                isRealUser = isRealUser,
                friendIds = friendIds,
                nearbyUser = nearbyUser,
                sentRequestIds = sentRequestIds,
                scope = scope,
                shareCount = shareCount,
                isMember = isMember,
                selectedUser = selectedUser,
                showShareDialog = showShareDialog,
                requestMessage = requestMessage,
                showGreetDialog = showGreetDialog,
                sendResult = sendResult
            )
        )
        // A one-dp gap that separates consecutive rows.
        Spacer(modifier = Modifier.height(1.dp))
    }
}
