package com.example.chatapp.ui.components

// Maps a lazy list index to the content type of the share target at that position.
class ShareDialogItemContentType(
    private val contentType: (PostShareTarget) -> Any?,
    private val items: List<PostShareTarget>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * Index must lie within items; a null result is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
