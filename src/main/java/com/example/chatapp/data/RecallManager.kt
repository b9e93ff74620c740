/*
 * Polls the server for message recall events on an IO coroutine, waiting five seconds after each
 * fetch. Each event is applied twice: the message is marked recalled in the local repository, and,
 * when a chat or group id is present, the in-memory copy is rewritten through
 * MessagePollingService with the replacement text. The same instance is returned on every call
 * after the first. startPolling starts the loop, stopPolling cancels it, and handleRecall marks
 * one message locally.
 */
package com.example.chatapp.data

import android.content.Context
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.RecallEventDTO
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

class RecallManager private constructor(context: Context) {

    companion object {
        private var instance: RecallManager? = null

        /**
         * Later calls return the first instance and ignore the context they pass.
         */
        fun getInstance(context: Context): RecallManager {
            if (instance == null) {
                instance = RecallManager(context.applicationContext)
            }
            return instance!!
        }
    }

    private val userRepository = UserRepository
    private val localMessageRepository = LocalMessageRepository(context)
    private var pollingJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Empty until the first non-empty batch arrives. After that it holds the time of the last
     * applied batch's latest event for the next request.
     */
    private var lastPollTime: String = ""

    fun startPolling() {
        // Returns early while a loop is active, so repeated calls do not start a second loop.
        if (pollingJob?.isActive == true) return
        
        pollingJob = scope.launch {
            while (true) {
                // Catching each failure keeps the loop running; cancellation ends it at delay,
                // which sits outside the try.
                try {
                    fetchRecallEvents()
                } catch (e: Exception) {
                    // Keep polling even if one fetch fails
                }
                delay(5000)
            }
        }
    }

    fun stopPolling() {
        // Clearing the job lets a later startPolling launch a fresh loop.
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun fetchRecallEvents() {
        // Non-success results are ignored, so lastPollTime stays put and is sent again next round.
        when (val result = userRepository.getRecallEvents(lastPollTime)) {
            is Result.Success -> {
                // A null payload ends this round the same way an empty list does.
                val events = result.data ?: return
                if (events.isNotEmpty()) {
                    processRecallEvents(events)
                    // Only a non-empty successful batch moves this time forward, to its latest
                    // event's server time. Empty or failed responses reuse the previous time.
                    val latest = events.maxOf { it.timestamp }
                    // Example: events at 1000 and 5000 ms give latest 5000, formatted as a
                    // date-time in the device's zone.
                    lastPollTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(latest), ZoneId.systemDefault()).toString()
                }
            }
            else -> {}
        }
    }

    private suspend fun processRecallEvents(events: List<RecallEventDTO>) {
        for (event in events) {
            // An event with an empty message id is skipped entirely.
            val messageId = event.message_id
            if (messageId.isNotEmpty()) {
                localMessageRepository.updateMessageRecalled(messageId, true)
                
                // Group events use the group id and others use the chat id; an empty id skips the
                // in-memory update, but the local row is still marked.
                val chatId = if (event.is_group) event.group_id else event.chat_id
                if (chatId.isNotEmpty()) {
                    MessagePollingService.updateMessageInFlow(chatId, messageId) { message ->
                        message.copy(
                            isRecalled = true,
                            content = "该消息已被撤回"
                        )
                    }
                }
            }
        }
    }

    /**
     * Changes the local copy alone; the in-memory flow is left unchanged.
     */
    suspend fun handleRecall(messageId: String) {
        localMessageRepository.updateMessageRecalled(messageId, true)
    }
}
