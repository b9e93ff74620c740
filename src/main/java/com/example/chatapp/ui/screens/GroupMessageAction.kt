/*
 * Pairs a group message action's text label with an integer icon id.
 */
package com.example.chatapp.ui.screens

data class GroupMessageAction(val label: String, val iconId: Int)
