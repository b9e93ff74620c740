/*
 * Renders an invite card from shared Compose state: a read-only field showing the invite link, a
 * copy icon inside that field, a tip line, and two buttons that copy either the link or the invite
 * code. The caller owns all four inputs. This code reads loadingState and statsState and writes
 * only copyTipState, so a copy action shows its tip on the next recomposition. The icon puts the
 * link straight on the system clipboard, while both buttons pass the text and a label to copyText.
 */
package com.example.chatapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.InvitationStatsDTO

/**
 * The context must be able to return the clipboard service, because the icon's click handler casts
 * it to ClipboardManager without a check.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InviteCardContent(
    loadingState: MutableState<Boolean>,
    statsState: MutableState<InvitationStatsDTO?>,
    context: Context,
    copyTipState: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(20.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("邀请链接", fontWeight = FontWeight.SemiBold, color = Color(0xFF333333), fontSize = 15.sp)
            // The loading hint appears only while loading and before any stats exist. A reload
            // that starts with stats already present keeps showing the old link and shows no hint.
            if (loadingState.value && statsState.value == null) {
                Text("加载中...", color = Color(0xFF999999), fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // During the first load the field shows a placeholder. After that it shows the link, or an
        // empty string when stats or the link are null. onValueChange drops all input and readOnly
        // blocks edits, so the field only displays text. Unfocused text turns gray whenever the
        // link is null or empty.
        OutlinedTextField(
            value = if (loadingState.value && statsState.value == null) "正在获取邀请链接..." else (statsState.value?.invite_link ?: ""),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            trailingIcon = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Enabled only when a non-empty link is present, matching the copy-link
                    // button below.
                    IconButton(
                        enabled = !statsState.value?.invite_link.isNullOrEmpty(),
                        onClick = {
                            val copied = statsState.value?.invite_link.orEmpty()
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("invite_link", copied))
                            copyTipState.value = "邀请链接已复制"
                        }
                    ) {
                        // The contentDescription gives screen readers a name for this button,
                        // which has only an icon.
                        Icon(Icons.Filled.ContentCopy, contentDescription = "复制邀请链接", tint = Color(0xFF999999))
                    }
                }
            },
            shape = RoundedCornerShape(8.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.Black,
                unfocusedTextColor = if (statsState.value?.invite_link.isNullOrEmpty()) Color(0xFF999999) else Color.Black,
                disabledTextColor = Color(0xFF333333),
                focusedContainerColor = Color(0xFFF8F8F8),
                unfocusedContainerColor = Color(0xFFF8F8F8),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
        // The tip line and its spacer take space only while copyTipState is non-empty. Nothing
        // here clears the tip, so it stays until the caller resets it.
        if (copyTipState.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = copyTipState.value,
                color = Color(0xFF07C160),
                fontSize = 12.sp
            )
        }

        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons use weight 1f, so they split the row evenly after the 12dp gap. For
            // example, a 300dp row gives each button 144dp. This button is disabled under the same
            // null-or-empty rule as the icon.
            Button(
                onClick = {
                    val copied = statsState.value?.invite_link.orEmpty()
                    copyText(context, copyTipState, copied, "邀请链接")
                },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                enabled = !statsState.value?.invite_link.isNullOrEmpty(),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFB8ECC8)
                )
            ) {
                Text("复制链接")
            }

            // This button is disabled when the invite code is null or empty. It copies the code
            // rather than the link, and passes a different label to copyText.
            Button(
                onClick = {
                    val copied = statsState.value?.invite_code.orEmpty()
                    copyText(context, copyTipState, copied, "邀请码")
                },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                enabled = !statsState.value?.invite_code.isNullOrEmpty(),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF5F5F5),
                    contentColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFFAFAFA),
                    disabledContentColor = Color(0xFFCCCCCC)
                )
            ) {
                // The label shows the code itself. With no code, the label ends right after the
                // colon. A long code is cut to one line with an ellipsis instead of growing past
                // the fixed 44dp button height.
                Text(
                    text = "复制邀请码：${statsState.value?.invite_code.orEmpty()}",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
