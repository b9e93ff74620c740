/*
 * Names the two target kinds, FRIEND and GROUP, carried by ForwardTarget.type.
 */
package com.example.chatapp.ui.screens

enum class ForwardTargetType {
    FRIEND,
    GROUP,
}
