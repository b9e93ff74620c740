/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.chatapp.ui.screens

fun NullKey(item: Any?): Any? = null
