/*
 * Index-to-key adapter that applies key to the string at items[index].
 */
package com.example.chatapp.ui.screens

internal class RegionListKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
