/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.example.chatapp.ui.screens

internal class ShareGroupDialogItemsDefault2(
    private val key: (CardShareTarget) -> Any,
    private val items: List<CardShareTarget>,
) : (Int) -> Any {
    /**
     * An index outside items makes the list throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
