/*
 * Maps a list index to the key of the year at that index.
 */
package com.example.chatapp.ui.screens

private class YearItemKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Int>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
