/*
 * A Compose screen for editing a group's announcement text, plus the save step that sends the text
 * to the repository. GroupAnnouncementEditScreen keeps the editable text and a saving flag as
 * remembered state. It passes the text state to a text field, and both states to the bottom bar
 * built by GroupAnnouncementEditScreenLambda. doSave rejects text over the length limit, and
 * rejects a new save while one is still running. It then launches the update on the screen's
 * coroutine scope and clears the flag on both outcomes before it reports the result.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onBack goes to both the title bar and the bottom bar, and onSaveSuccess receives the text as it
 * stands when the update succeeds.
 */
@Composable
fun GroupAnnouncementEditScreen(
    groupId: String,
    initialAnnouncement: String,
    onBack: () -> Unit,
    onSaveSuccess: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same state object is shared with the text field and the bottom bar, so text edited in
    // the field is what a save reads.
    val announcement = remember { mutableStateOf(initialAnnouncement) }
    // Becomes true only inside doSave before the request is launched, and returns to false in both
    // result branches.
    val isSaving = remember { mutableStateOf(false) }
    // 添加字符限制常量
    val maxLength = 400
    
    // 同步外部传入的公告
    LaunchedEffect(initialAnnouncement) {
        // Runs again only when the caller passes a different initialAnnouncement, and then it
        // overwrites any text the user typed; recompositions with the same value leave edits
        // alone.
        announcement.value = initialAnnouncement
    }

    // 获取焦点管理器
    val focusManager = LocalFocusManager.current

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // 主体列：上方文本区，下方保存按钮
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 文本编辑区：占满剩余空间
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // 点击背景区域时收起键盘
                        focusManager.clearFocus()
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 顶部：返回 + 标题
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    shadowElevation = 4.dp
                ) {
                    GroupAnnouncementTitleBar(
                        onBack = onBack
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    GroupAnnouncementTextField(
                        announcement = announcement,
                        maxLength = maxLength
                    )
                }
            }

            // 底部保存按钮：白底
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 8.dp
            ) {
                // The call returns a function that is invoked at once with the trailing (), so its
                // content is composed inside this Surface.
                GroupAnnouncementEditScreenLambda(
                    onBack = onBack,
                    maxLength = maxLength,
                    isSaving = isSaving,
                    announcement = announcement,
                    scope = scope,
                    groupId = groupId,
                    onSaveSuccess = onSaveSuccess,
                    context = context
                )()
            }
        }
    }
}

/**
 * 保存操作
 */
internal fun doSave(maxLength: Int, scope: CoroutineScope, isSaving: MutableState<Boolean>, announcement: MutableState<String>, groupId: String, onSaveSuccess: (String) -> Unit, context: Context) {
    // 检查字符长度是否超出限制
    if (announcement.value.length > maxLength || isSaving.value) return
    // The flag is set before the coroutine starts, so a second call made before the request
    // finishes is stopped by the check above.
    isSaving.value = true
    scope.launch {
        // The text is read when the coroutine starts; the call at 143 reads the state again and
        // sees any edits made during the request.
        when (val res = UserRepository.updateGroupAnnouncement(groupId, announcement.value)) {
            is Result.Success -> {
                isSaving.value = false
                val msg = res.message
                // A success message is shown only when it contains "敏感"; any other message is
                // dropped, and the save still counts as successful.
                if (msg != null && msg.contains("敏感")) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
                onSaveSuccess(announcement.value)
            }
            is Result.Error -> {
                isSaving.value = false
                // Only the error message is shown; the typed text stays in the state, so the user
                // can try again.
                Toast.makeText(context, res.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
