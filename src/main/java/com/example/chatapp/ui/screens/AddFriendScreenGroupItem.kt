/*
 * Draws one row of a lazy list of group search results, as an object that fills the composable
 * item slot. It takes the row index, looks up that group, and shows it in a full-width white card.
 * The card's click handler and its content are separate objects that get the same group, coroutine
 * scope and shared state holders, so either one can change state the other reads.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.chatapp.network.dto.GroupSearchDTO

import kotlinx.coroutines.CoroutineScope

/**
 * 群聊信息选项
 */
internal class AddFriendScreenGroupItem(private val items: List<GroupSearchDTO>, private val scope: CoroutineScope, private val groupIds: MutableState<Set<Long>>, private val appliedGroupIds: MutableState<Set<Long>?>, private val sendResult: MutableState<String?>): @Composable (LazyItemScope.(Int) -> Unit){

    /**
     * 项
     */
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val dto = items[index]

        /* 项卡片 */
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = AddFriendScreenGroupClick(dto, scope, groupIds, appliedGroupIds, sendResult)),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            content = AddFriendScreenGroupCardContent(dto, groupIds, appliedGroupIds, scope, sendResult)
        )
        // The 1dp gap separates consecutive cards and sits outside the clickable area.
        Spacer(modifier = Modifier.height(1.dp))
    }
}
