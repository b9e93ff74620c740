/*
 * Turns a per-contact key function into an index lookup, so each list position gets its contact's
 * key.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.FriendDTO

class ContactsScreenFirstKeyLookup(
            private val key: (FriendDTO) -> Any?,
            private val items: List<FriendDTO>
        ) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = key(items[index])
        }
