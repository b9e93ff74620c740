/*
 * Maps a list index to the content type of the item at that index.
 */
package com.example.chatapp.ui.screens

internal class CityTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
