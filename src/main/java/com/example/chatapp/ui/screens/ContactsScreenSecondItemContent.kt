package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.chatapp.network.dto.FriendDTO

/**
 * Draws the row for items[index]. Index must lie within items, or this throws.
 */
@Composable
fun ContactsScreenSecondItemContent(scope: LazyItemScope, index: Int, items: List<FriendDTO>, onContactClick: (FriendDTO) -> Unit) {
            val dto = items[index]
            // Avatar comes from the raw dto, not from the converted contact.
            ContactItem(contact = toDomain(dto), avatarUrl = dto.avatar, onClick = onContactClick)
        }
