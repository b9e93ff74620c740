/*
 * Stateless singleton, so one shared instance serves every list that uses it.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.BlacklistUserDTO

/** 默认 contentType：所有条目都返回 null */
object BlacklistItemNullKey : Function1<BlacklistUserDTO, Nothing?> {
    override fun invoke(p1: BlacklistUserDTO): Nothing? {
        return null
    }
}
