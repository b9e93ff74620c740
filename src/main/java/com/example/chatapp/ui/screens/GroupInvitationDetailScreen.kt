/*
 * Shows one group invitation as a full-screen column: a header with back navigation, cards for
 * base info, details and status, then a bottom bar picked by status. The status shown comes from a
 * remembered local override that falls back to invitation.status, so a value written to
 * localStatus redraws the status card and the bar without a new invitation. The processing flag,
 * coroutine scope and context are created here and handed to InvitationActions.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.example.chatapp.network.dto.GroupInvitationDTO

@Composable
fun GroupInvitationDetailScreen(
    invitation: GroupInvitationDTO,
    onBack: () -> Unit,
    onAccept: () -> Unit = {},
    onReject: () -> Unit = {}
) {
    val context = LocalContext.current
    // This scope is tied to this composition and is cancelled when the screen leaves it, so work
    // launched on it stops with the screen.
    val scope = rememberCoroutineScope()
    // This flag is kept across recompositions and passed to InvitationActions as a MutableState,
    // so the callee can set it.
    val processing = remember { mutableStateOf(false) }
    val localStatus = remember { mutableStateOf<String?>(null) }

    // Local status override; if not set, fall back to invitation.status.
    val effStatus = localStatus.value ?: invitation.status

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column {
            // Header
            Surface(shadowElevation = 4.dp, color = Color.White, modifier = Modifier.fillMaxWidth()) {
                InvitationHeader(onBack = onBack)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Base Info
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                InvitationInfo(invitation)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Detailed Info
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                InvitationDetails(invitation)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Status block
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                // The card gets effStatus, not invitation.status, so a local override shows here
                // too.
                InvitationStatus(effStatus)
            }

            // weight(1f) takes up the spare height of the Column, which pushes the status bar to
            // the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))

            // Action handling
            when (effStatus) {
                "waiting_review" -> {
                    Surface(modifier = Modifier.fillMaxWidth(), shadowElevation = 4.dp, color = Color.White) {
                        WaitingReviewLabel()
                    }
                }
                "pending" -> {
                    Surface(modifier = Modifier.fillMaxWidth(), shadowElevation = 4.dp, color = Color.White) {
                        // Only "pending" gets actions; the state holders themselves are passed so
                        // InvitationActions can change processing and localStatus.
                        InvitationActions(processing, scope, invitation, context, onReject, localStatus, onAccept)
                    }
                }
                "expired" -> {
                    Surface(modifier = Modifier.fillMaxWidth(), shadowElevation = 4.dp, color = Color.White) {
                        ExpiredLabel()
                    }
                }
                // Other statuses: show nothing here.
            }
        }
    }
}
