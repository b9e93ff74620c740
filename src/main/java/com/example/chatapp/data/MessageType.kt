/*
 * Lists the kinds a Message can carry, and Message defaults to TEXT.
 */
package com.example.chatapp.data

enum class MessageType {
    TEXT, IMAGE, VIDEO, VOICE, CARD, GROUP_CARD, POST_SHARE, SYSTEM
}
