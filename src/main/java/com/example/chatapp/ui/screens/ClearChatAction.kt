/*
 * Clears the chat history with one friend after the user confirms in a dialog. ClearMessageContent
 * draws the dialog body. Its confirm button closes the dialog and starts ClearChatAction.run in
 * the caller's coroutine scope. run settles on a chat id, asks the server to clear that chat, and
 * touches local storage only after the server call succeeds. The chat id state comes from the
 * caller and is read here but never written.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles what run needs: a context for the repository and the toasts, the friend whose chat is
 * cleared, and the caller's chat id state.
 */
internal class ClearChatAction(
val context: Context,
val friend: User,
var chatId: MutableState<String>
) {
    /**
     * Every outcome ends in exactly one short toast: success, the server's error message, or the
     * fallback failure text.
     */
    suspend fun run() {
        // The local repository is fetched up front because both the server branch and the
        // local-only branch below use it.
        val localRepo = LocalMessageRepository.getInstance(context)
        // A cached chat id is preferred. Otherwise the server is asked, and any failure there
        // shows a message and leaves local history in place.
        val chatId = if (this.chatId.value.isNotEmpty()) {
            this.chatId.value
        } else {
            // A successful result carries the chat id as its data, and that id may be empty.
            val result = UserRepository.getOrCreateChat(friend.id)
            if (result is Result.Success) result.data else {
                // Any non-success result that is not a Result.Error ends up with a null message,
                // so the fallback text is shown.
                Toast.makeText(context, (result as? Result.Error)?.message ?: "清空失败", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // An empty id, from no chat on the server, takes the local-only branch below.
        if (chatId.isNotEmpty()) {
            // The server is cleared first, so a failed request leaves local messages untouched and
            // both sides still agree.
            val result = UserRepository.clearChatMessages(chatId)
            if (result is Result.Success) {
                // Local deletion here is keyed by chat id, while the branch with no server chat
                // deletes by the friend's id.
                localRepo.deleteMessagesByChatId(chatId)
                Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show()
            } else {
                // The safe cast means any other non-success result type shows the fallback text
                // instead of throwing.
                val err = result as? Result.Error
                Toast.makeText(context, err?.message ?: "清空失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            // No chat on the server: only drop the local conversation
            localRepo.deleteChatByTargetId(friend.id)
            Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show()
        }
    }
}

/** 清空聊天记录确认框：确定后关闭对话框并执行 ClearChatAction */
@Composable
internal fun ClearMessageContent(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    friend: User,
    chatId: MutableState<String>
) {
    // Lays out the dialog body as a title, a prompt naming the friend, and a row of two
    // equal-width buttons.
    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("清空消息", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            "确定清空与${friend.name}的聊天记录吗？",
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFF999999),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Surface(
                modifier = Modifier.weight(1f).clickable { onDismiss() },
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFF5F5F5)
            ) { Text("取消", modifier = Modifier.padding(vertical = 12.dp), textAlign = TextAlign.Center) }
            // The confirm button closes the dialog first, and then does the clearing in the
            // background.
            Surface(
                modifier = Modifier.weight(1f).clickable {
                    onDismiss()
                    // A new action is built on each click, and it reads chatId.value only when run
                    // starts. Because the coroutine runs in the caller's scope, the work goes on
                    // after the dialog leaves composition.
                    scope.launch { ClearChatAction(context, friend, chatId).run() }
                },
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFF3B30)
            ) { Text("清空", modifier = Modifier.padding(vertical = 12.dp), color = Color.White, textAlign = TextAlign.Center) }
        }
    }
}
