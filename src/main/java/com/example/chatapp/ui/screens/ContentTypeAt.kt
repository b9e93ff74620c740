/*
 * Builds an index-based content-type lookup by applying contentType to items[idx].
 */
package com.example.chatapp.ui.screens

fun ContentTypeAt(
    items: List<Any?>,
    contentType: (Any?) -> Any?
): (Int) -> Any? = { idx -> contentType(items[idx]) }
