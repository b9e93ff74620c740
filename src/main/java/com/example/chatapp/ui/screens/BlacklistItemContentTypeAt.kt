/*
 * Turns a per-user content type function into an index lookup over items, so an out-of-range index
 * throws.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.BlacklistUserDTO

class BlacklistItemContentTypeAt(
    private val contentType: (BlacklistUserDTO) -> Any?,
    private val items: List<BlacklistUserDTO>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
