/*
 * Turns a press-and-hold on a Compose pointer surface into a voice recording that is sent when the
 * finger lifts, dropped if the finger slid up, or sent automatically when the recorder reports its
 * maximum length. The handler updates the shared MutableState flags that the UI reads for the
 * recording, cancel and duration display. Each finished recording is uploaded through
 * UserRepository, and the returned URL is passed to sendVoiceMessage. Upload and send work runs in
 * coroutineScope, so the gesture loop does not wait for the network.
 */
package com.example.chatapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.util.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 语音录制手势处理器。
 * 负责处理录音的开始、停止、取消全流程。
 */
internal class VoiceRecordGestureHandler(
    private val chatId: String,
    private val isGroup: Boolean,
    private val context: Context,
    private val voiceRecorder: VoiceRecorder,
    private val hasAudioPermission: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val isRecording: MutableState<Boolean>,
    private val showCancel: MutableState<Boolean>,
    private val recordingDuration: MutableState<Int>,
    private val onRefreshMessages: () -> Unit,
    private val sendVoiceMessage: suspend (chatId: String, fileUrl: String, duration: Int) -> Result<*>,
    private val showMemberDialog: MutableState<Boolean>
) {
    /**
     * 安装语音录制手势检测到 PointerInputScope 上。
     */
    suspend fun invoke(scope: PointerInputScope) {
        // Each press starts a fresh gesture block, and returning from it ends only the current
        // press, so the next touch begins a new recording attempt.
        scope.awaitEachGesture {
            val down = awaitFirstDown()
            // Without permission the press only triggers a request and records nothing, so the
            // user has to press again after granting it.
            if (!checkAudioPermission(context, hasAudioPermission)) {
                coroutineScope.launch {
                    requestAudioPermission(permissionLauncher)
                }
                return@awaitEachGesture
            }

            val startY = down.position.y
            // Reset before start so the duration display begins at zero rather than showing the
            // previous recording's value.
            recordingDuration.value = 0

            val started = voiceRecorder.start(
                onDurationUpdate = { duration ->
                    coroutineScope.launch {
                        updateRecordingDuration(duration, recordingDuration)
                    }
                },
                onMaxDurationReached = {
                    // 达到最长录音时长后自动停止并发送
                    coroutineScope.launch {
                        // This path runs outside the gesture loop, which breaks out as soon as the
                        // maximum is reached, so stopping, uploading and resetting the UI all
                        // happen here.
                        val (file, durationMs) = voiceRecorder.stop()
                        isRecording.value = false
                        if (file == null || !file.exists() || durationMs <= 0) {
                            showCancel.value = false
                            recordingDuration.value = 0
                            return@launch
                        }
                        when (val upload = UserRepository.uploadVoice(file, durationMs, isGroup)) {
                            is Result.Success -> {
                                // The upload's data is cast to String and used as the file URL for
                                // the message.
                                val result = sendVoiceMessage(chatId, upload.data as String, durationMs)
                                handleSendResult(onRefreshMessages, context, showMemberDialog, result)
                            }
                            is Result.Error -> {
                                Toast.makeText(context, "上传失败: ${upload.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                        // The UI state is reset whether the upload succeeded or failed.
                        showCancel.value = false
                        recordingDuration.value = 0
                    }
                }
            )

            // A null result from start means recording did not begin, so the press ends without
            // setting isRecording.
            if (started == null) {
                coroutineScope.launch {
                    showRecordFailedToast(context)
                }
                return@awaitEachGesture
            }

            isRecording.value = true
            showCancel.value = false

            // If the maximum is already reached, the gesture ends here and the
            // onMaxDurationReached callback finishes the recording.
            if (voiceRecorder.isMaxDurationReached()) {
                return@awaitEachGesture
            }

            var up = false
            while (!up && !voiceRecorder.isMaxDurationReached()) {
                // Events are read in the Main pass, and only the first pointer change is used, so
                // extra fingers are ignored.
                val event = awaitPointerEvent(pass = PointerEventPass.Main)
                if (voiceRecorder.isMaxDurationReached()) break
                val change = event.changes.firstOrNull() ?: continue

                if (!change.pressed) {
                    up = true
                    isRecording.value = false
                    val (file, durationMs) = voiceRecorder.stop()
                    // A recording that ended in the cancel state is discarded after stop and is
                    // not uploaded.
                    if (showCancel.value) {
                        voiceRecorder.cancel()
                    } else if (file != null && file.exists() && durationMs > 0) {
                        coroutineScope.launch {
                            when (val upload = UserRepository.uploadVoice(file, durationMs, isGroup)) {
                                is Result.Success -> {
                                    val result = sendVoiceMessage(chatId, upload.data as String, durationMs)
                                    handleSendResult(onRefreshMessages, context, showMemberDialog, result)
                                }
                                is Result.Error -> {
                                    Toast.makeText(context, "上传失败: ${upload.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } else if (file == null || durationMs <= 0) {
                        coroutineScope.launch {
                            showRecordFailedToast(context)
                        }
                    }
                    showCancel.value = false
                    recordingDuration.value = 0
                    break
                }

                // 手指上滑超过 50 像素时进入取消状态
                val dy = startY - change.position.y
                // The distance is measured upward from the press point, so starting at y=400 and
                // moving to 340 gives dy=60 and shows cancel, while sliding back to 380 gives
                // dy=20 and clears it.
                showCancel.value = dy > 50f
            }
        }
    }
}
