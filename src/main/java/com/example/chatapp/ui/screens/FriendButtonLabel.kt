/*
 * Composable button content that shows a 12sp label for one nearby user. The text and color depend
 * on whether the user's id is in the friend set, in the sent-request set, or in neither.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.NearbyUserDTO

internal class FriendButtonLabel(
    private val friendIds: Set<String>,
    private val nearbyUser: NearbyUserDTO,
    private val sentRequestIds: Set<String>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        // The friend check comes first, so an id found in both sets shows the friend label.
        val labelText = when {
            nearbyUser.id in friendIds -> "已经添加"
            nearbyUser.id in sentRequestIds -> "已申请"
            else -> "添加好友"
        }
        // Friends and pending requests both get gray text, and only the addable state is white.
        val labelColor = when {
            nearbyUser.id in friendIds || nearbyUser.id in sentRequestIds -> Color(0xFF999999)
            else -> Color.White
        }
        Text(
            text = labelText,
            color = labelColor,
            fontSize = 12.sp
        )
    }
}
