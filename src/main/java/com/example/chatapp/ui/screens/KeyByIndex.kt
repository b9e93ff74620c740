/*
 * Turns a per-item key function into one taking a list index.
 */
package com.example.chatapp.ui.screens

fun KeyByIndex(
    items: List<Any?>,
    key: (Any?) -> Any?
): (Int) -> Any? = { idx -> key(items[idx]) }
