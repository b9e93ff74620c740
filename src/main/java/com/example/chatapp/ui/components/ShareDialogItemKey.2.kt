package com.example.chatapp.ui.components

// Maps a lazy list index to the key of the share target at that position.
class ShareDialogItemKey(
    private val key: (PostShareTarget) -> Any,
    private val items: List<PostShareTarget>
) : kotlin.jvm.functions.Function1<Int, Any> {
    /**
     * Index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
