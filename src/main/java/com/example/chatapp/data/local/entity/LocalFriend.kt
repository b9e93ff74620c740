/*
 * A Room row in the friends table, keyed by id. status falls back to a fixed default string when
 * none is given.
 */
package com.example.chatapp.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "friends")
data class LocalFriend(
    @PrimaryKey
    val id: String,
    val name: String,
    val avatar: String,
    val remark: String,
    val phone: String,
    val status: String = "离线"
)
