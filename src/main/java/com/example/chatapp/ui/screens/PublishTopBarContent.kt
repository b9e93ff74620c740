/*
 * Renders the top bar of a post-composing screen and runs the publish flow it starts. The caller
 * owns every state holder: the bar reads the draft text and selected image URIs, and writes the
 * publishing flag and error message, which disable the buttons and show a spinner on
 * recomposition. Publishing compresses each image to a temp file, uploads them concurrently and
 * deletes the files. The post is created with the returned URLs only if every image succeeded.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.chatapp.network.UserRepository
import com.example.chatapp.utils.ImageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own, so the caller sees publishing progress and errors through the holders
 * it passed in.
 */
internal class PublishTopBarContent(
    private val onBack: () -> Unit,
    private val publishingState: MutableState<Boolean>,
    private val contentState: MutableState<String>,
    private val selectedImagesState: MutableState<List<Uri>>,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onPublished: () -> Unit,
    private val errorMsgState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 8.dp, vertical = 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            publishBoxContent()
        }
    }

    /**
     * Launched in the caller's scope, so cancelling that scope also cancels the uploads and the
     * post creation.
     */
    private fun publishPost() {
        scope.launch {
            // Setting the flag first disables both buttons for the whole run, which blocks a
            // second publish tap and the back action.
            publishingState.value = true
            errorMsgState.value = ""

            // 1. 上传图片
            val uploadedUrls = mutableListOf<String>()
            // Stays empty while nothing has failed; the first non-empty message decides that
            // publishing aborts.
            var uploadError = ""
            if (selectedImagesState.value.isNotEmpty()) {
                // mapNotNull drops any URI that fails to compress, so the count check below
                // catches it: 3 selected but 2 files means abort.
                val files = selectedImagesState.value.mapNotNull { uri ->
                    ImageUtils.uriToCompressedFile(context, uri)
                }
                if (files.size != selectedImagesState.value.size) {
                    uploadError = "图片处理失败"
                    files.forEach { it.delete() }
                } else {
                    // 并发上传
                    val uploadResults = files.map { file ->
                        scope.async { UserRepository.uploadPostImage(file) to file }
                    }.awaitAll()

                    // Each temp file is deleted whatever its upload result; URLs keep the
                    // selection order, and only the first error message is kept.
                    for ((result, file) in uploadResults) {
                        file.delete()
                        when (result) {
                            is com.example.chatapp.network.Result.Success -> uploadedUrls.add(result.data)
                            is com.example.chatapp.network.Result.Error -> if (uploadError.isEmpty()) uploadError = result.message
                        }
                    }
                }
            }

            // One failed image cancels the whole post; the flag is cleared here because the final
            // reset below is skipped by the return.
            if (uploadError.isNotEmpty()) {
                errorMsgState.value = uploadError
                Toast.makeText(context, uploadError, Toast.LENGTH_LONG).show()
                publishingState.value = false
                return@launch
            }

            // 2. 发布
            val result = UserRepository.createPost(
                content = contentState.value.trim(),
                images = uploadedUrls,
                location = ""
            )
            when (result) {
                is com.example.chatapp.network.Result.Success -> {
                    // A successful response may carry a message, shown only when it contains the
                    // checked keyword; the post still counts as published.
                    result.message?.let { msg ->
                        if (msg.contains("敏感")) {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                    onPublished()
                }
                is com.example.chatapp.network.Result.Error -> {
                    errorMsgState.value = result.message
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                }
            }
            publishingState.value = false
        }
    }

    @Composable
    private fun BoxScope.publishBoxContent() {
        // Back is ignored while publishing so the screen is not left mid-upload.
        IconButton(
            onClick = { if (!publishingState.value) onBack() },
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            Text("×", fontSize = 24.sp, fontWeight = FontWeight.Light, color = Color.Black)
        }
        Text(
            text = "发布帖子",
            modifier = Modifier.align(Alignment.Center),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.Black
        )
        // Needs non-blank text or at least one image, e.g. whitespace-only text with no images
        // keeps the button disabled.
        val isPublishEnabled =
            !publishingState.value && (contentState.value.isNotBlank() || selectedImagesState.value.isNotEmpty())
        Button(
            onClick = {
                keyboardController?.hide()
                publishPost()
            },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .height(32.dp),
            shape = RoundedCornerShape(16.dp),
            enabled = isPublishEnabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF07C160),
                disabledContainerColor = Color(0xFFA5D8B3)
            ),
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            // The spinner replaces the label while the flag is set.
            if (publishingState.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("发布", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color.White)
            }
        }
    }
}
