/*
 * Maps a list index to the content type of the month at that index.
 */
package com.example.chatapp.ui.screens

private class MonthItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Int>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
