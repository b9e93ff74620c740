/*
 * Returns null as the key for every district string given.
 */
package com.example.chatapp.ui.screens

internal object DistrictNoKey : (String) -> Any? { override fun invoke(item: String): Any? = null }
