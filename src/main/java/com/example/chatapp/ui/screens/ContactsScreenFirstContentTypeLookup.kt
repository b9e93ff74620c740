/*
 * Turns a per-contact content-type function into an index lookup, reading each position from the
 * captured contact list.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.FriendDTO

class ContactsScreenFirstContentTypeLookup(
            private val contentType: (FriendDTO) -> Any?,
            private val items: List<FriendDTO>
        ) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = contentType(items[index])
        }
