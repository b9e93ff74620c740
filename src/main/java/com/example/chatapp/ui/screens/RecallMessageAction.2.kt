/*
 * Recalls a group message in a launched coroutine: a local two-minute age check runs first, then
 * the server recall, and only on success are the recall manager, local store and polling flow
 * updated before a confirming toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.RecallManager
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupRecallMessageAction(
    private val scope: CoroutineScope,
    private val message: Message,
    private val context: Context,
    private val localRepo: LocalMessageRepository,
    private val group: GroupChat
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Only messages sent within the last two minutes can be recalled
            val sendDate = TimeFormat.parseTime(message.sendTime)
            // A send time that fails to parse gives null and skips this check, leaving the
            // decision to the server; a message sent 150000 ms ago exceeds the 120000 ms limit and
            // stops here.
            if (sendDate != null && System.currentTimeMillis() - sendDate.time > 2 * 60 * 1000) {
                Toast.makeText(context, "只能撤回2分钟内的消息", Toast.LENGTH_SHORT).show()
                return@launch
            }
            when (val result = UserRepository.recallGroupMessage(message.id)) {
                is Result.Success -> {
                    RecallManager.getInstance(context).handleRecall(message.id)
                    localRepo.updateMessageRecalled(message.id, true)
                    // The in-flow copy is rewritten by RecalledMarker, which keeps the old text in
                    // recalledContent, so the visible list changes without a reload.
                    MessagePollingService.updateMessageInFlow(group.id, message.id) { RecalledMarker(it) }
                    Toast.makeText(context, "已撤回", Toast.LENGTH_SHORT).show()
                }
                is Result.Error -> {
                    // The server's error text is shown as is.
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
