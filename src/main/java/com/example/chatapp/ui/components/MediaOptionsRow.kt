/*
 * Draws a row of three media options: image, video and burn-after-reading image. A click on any of
 * them launches a coroutine in the given scope and runs the member check with the dialog flag. The
 * matching picker opens only when that check returns true. The burn option uses the same MIME
 * filter as the image option but has its own launcher.
 */
package com.example.chatapp.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.chatapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 工具类：媒体选项行（仅负责UI渲染）
internal class MediaOptionsRow(
    private val scope: CoroutineScope,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val videoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val burnImagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val showMemberDialog: MutableState<Boolean>
) {
    /**
     * As an invoke operator, a MediaOptionsRow instance is called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // The row has 16 dp padding on all sides, and items are packed from the start edge and
        // aligned to the top.
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 图片选项
            MediaOptionItem(
                icon = R.drawable.ic_media_image,
                title = "图片",
                onClick = {
                    scope.launch {
                        // The check runs inside a coroutine. When it returns false, the click does
                        // nothing further here.
                        if (checkMemberPermission(showMemberDialog)) {
                            imagePicker.launch("image/*")
                        }
                    }
                }
            )

            // 视频选项
            MediaOptionItem(
                icon = R.drawable.ic_media_video,
                title = "视频",
                onClick = {
                    scope.launch {
                        if (checkMemberPermission(showMemberDialog)) {
                            videoPicker.launch("video/*")
                        }
                    }
                }
            )

            // 阅后即焚图片选项
            MediaOptionItem(
                icon = R.drawable.ic_burn_read,
                title = "阅后即焚",
                onClick = {
                    scope.launch {
                        if (checkMemberPermission(showMemberDialog)) {
                            burnImagePicker.launch("image/*")
                        }
                    }
                }
            )
        }
    }
}
