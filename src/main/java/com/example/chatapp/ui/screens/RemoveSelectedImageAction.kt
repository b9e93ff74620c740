/*
 * Removes every occurrence of one URI from the shared image list by assigning a new filtered list;
 * usable as a click callback.
 */
package com.example.chatapp.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class RemoveSelectedImageAction(
    private val selectedImagesState: MutableState<List<Uri>>,
    private val uri: Uri
) : () -> Unit {
    override fun invoke() {
        val currentImages = selectedImagesState.value
        selectedImagesState.value = currentImages.filter { it != uri }
    }
}
