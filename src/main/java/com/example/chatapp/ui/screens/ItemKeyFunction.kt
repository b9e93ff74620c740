package com.example.chatapp.ui.screens

// Resolves the lazy-list key for the item at the given index.
class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
