package com.example.chatapp.ui.screens

/** Resolves the lazy-list content type of the share target at a given index. */
internal class ShareGroupDialogItemContentType(
    private val contentType: (CardShareTarget) -> Any?,
    private val items: List<CardShareTarget>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in items, or the list access throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = this.contentType.invoke(this.items[index])
}
