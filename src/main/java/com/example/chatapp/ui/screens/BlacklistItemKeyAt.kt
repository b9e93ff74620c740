/*
 * Maps a list index to the key computed for items at that index, so an index outside items throws.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.BlacklistUserDTO

class BlacklistItemKeyAt(
    private val key: Function1<BlacklistUserDTO, Any>,
    private val items: List<BlacklistUserDTO>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
