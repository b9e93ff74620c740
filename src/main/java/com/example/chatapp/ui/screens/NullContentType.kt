/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.chatapp.ui.screens

fun NullContentType(item: Any?): Any? = null
