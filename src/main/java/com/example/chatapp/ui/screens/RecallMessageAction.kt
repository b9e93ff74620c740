/*
 * Recalls a sent message inside a coroutine. It first checks the message's age locally, then asks
 * the server to recall it. On success it updates the recall manager, the local store and this
 * chat's live message flow, in that order, and confirms with a toast. A server error is shown as a
 * toast with its message, and no local state is changed.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.RecallManager
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecallMessageAction(
    private val scope: CoroutineScope,
    private val message: Message,
    private val context: Context,
    private val localRepo: LocalMessageRepository,
    private val chat: Chat,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val sendTime = TimeFormat.parseTime(message.sendTime)
            // If the send time cannot be parsed, the age check is skipped and the server decides.
            if (sendTime != null) {
                val diff = System.currentTimeMillis() - sendTime.time
                // The window is 2 * 60 * 1000 = 120000 ms; a message sent 150 s ago gives a diff
                // of 150000, so it is refused without any server call.
                if (diff > 2 * 60 * 1000) {
                    Toast.makeText(context, "只能撤回2分钟内的消息", Toast.LENGTH_SHORT).show()
                    return@launch
                }
            }
            when (val result = UserRepository.recallMessage(message.id)) {
                is Result.Success -> {
                    RecallManager.getInstance(context).handleRecall(message.id)
                    localRepo.updateMessageRecalled(message.id, true)
                    // The copy saves the current text into recalledContent at the same time as it
                    // marks the message recalled, so the original text stays available in the
                    // flow.
                    MessagePollingService.updateMessageInFlow(chat.id, message.id) { m ->
                        m.copy(
                            isRecalled = true,
                            recalledContent = m.content,
                        )
                    }
                    Toast.makeText(context, "已撤回", Toast.LENGTH_SHORT).show()
                }
                is Result.Error -> {
                    // Only the toast is shown here; the local store and the flow stay untouched.
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
