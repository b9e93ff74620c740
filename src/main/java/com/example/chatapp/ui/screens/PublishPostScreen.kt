/*
 * Builds the compose-a-post screen: a free-text field, then a grid of picked images followed by an
 * add cell. Screen state lives in remembered MutableState holders created here: text, chosen image
 * Uris, a publishing flag and an error message. The same holders go to PublishTopBarContent, whose
 * result is called at the top of the column, and the selection goes to RemoveSelectedImageAction
 * for each thumbnail's remove badge. Images come from the system content picker. While publishing
 * is true, the text field and the add cell are disabled.
 */
package com.example.chatapp.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * 发布帖子：文字与图片。The top bar uploads the picked images, then creates the post and calls
 * onPublished; each thumbnail's × removes it from the selection.
 */
@Composable
fun PublishPostScreen(
    onBack: () -> Unit,
    onPublished: () -> Unit
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val content = remember { mutableStateOf("") }
    val selectedImages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Nothing in this composable sets publishing or errorMsg. They are only read here and handed
    // to PublishTopBarContent with the other holders.
    val publishing = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    // GetMultipleContents returns the Uris chosen in the system picker, and they are appended to
    // the current selection. Picking twice adds to it, and a cancelled pick yields an empty list,
    // leaving it unchanged.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedImages.value = selectedImages.value + uris
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(Modifier.fillMaxSize()) {
            // PublishTopBarContent(...) returns a composable function value. The trailing () calls
            // it at once, so the bar is the first child of the column.
            PublishTopBarContent(
                onBack, publishing, content, selectedImages, keyboardController, scope, context, onPublished, errorMsg
            )()
            // heightIn(min = 120.dp) keeps a sizeable writing area even when the text is empty.
            Box(Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(16.dp)) {
                // The hint is drawn first in the same Box, so it lies under the text field and
                // vanishes as soon as content is non-empty.
                if (content.value.isEmpty()) Text("分享新鲜事...", fontSize = 16.sp, color = Color(0xFF999999))
                BasicTextField(
                    value = content.value,
                    onValueChange = { content.value = it },
                    enabled = !publishing.value,
                    textStyle = TextStyle(fontSize = 16.sp, color = Color(0xFF333333)),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                val gap = 6.dp
                // Same split as the post grid but with a 6dp gap: on 328dp of width each cell is
                // (328 − 12) / 3 ≈ 105.3dp.
                val cell = (maxWidth - gap * 2) / 3
                Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                    // The selected images, then the add cell, three to a row.
                    (selectedImages.value.map<Uri, Uri?> { it } + null).chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                            // The null sentinel marks the add cell. Two images give one row [img,
                            // img, +], and three images push + alone onto a second row. No count
                            // limit is applied, so the add cell is always present.
                            row.forEach { uri ->
                                if (uri == null) {
                                    Box(
                                        Modifier.size(cell).clip(RoundedCornerShape(6.dp)).background(Color(0xFFF5F5F5))
                                            .clickable(enabled = !publishing.value) { imagePicker.launch("image/*") },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("+", fontSize = 32.sp, color = Color(0xFF999999))
                                    }
                                } else {
                                    Box(Modifier.size(cell)) {
                                        AsyncImage(
                                            model = uri,
                                            contentDescription = "已选图片",
                                            contentScale = ContentScale.Crop,
                                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp))
                                        )
                                        // The remove badge is aligned to the thumbnail's top-end
                                        // corner inside the same Box. Its click handler is a
                                        // RemoveSelectedImageAction built from the shared
                                        // selection and this item's Uri.
                                        Box(
                                            Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp).clip(CircleShape)
                                                .background(Color(0x99000000)).clickable(onClick = RemoveSelectedImageAction(selectedImages, uri)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("×", fontSize = 14.sp, color = Color.White)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The message appears below the grid only when non-empty.
            if (errorMsg.value.isNotEmpty()) {
                Text(errorMsg.value, modifier = Modifier.padding(16.dp), fontSize = 13.sp, color = Color(0xFFFF3B30))
            }
        }
    }
}
