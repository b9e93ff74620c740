/*
 * Room access to the friends table, keyed by id, with reads sorted by name ascending. Both inserts
 * use REPLACE, so saving a friend that already exists replaces the whole row, including any remark
 * or status set before through the single-column updates.
 */
package com.example.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.chatapp.data.local.entity.LocalFriend

@Dao
interface FriendDao {

    @Query("SELECT * FROM friends ORDER BY name ASC")
    suspend fun getAllFriends(): List<LocalFriend>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFriend(friend: LocalFriend)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFriends(friends: List<LocalFriend>)

    /**
     * An unknown friendId matches no row, so the update changes nothing and raises no error.
     */
    @Query("UPDATE friends SET remark = :remark WHERE id = :friendId")
    suspend fun updateFriendRemark(friendId: String, remark: String)

    @Query("UPDATE friends SET status = :status WHERE id = :friendId")
    suspend fun updateFriendStatus(friendId: String, status: String)

    @Query("DELETE FROM friends WHERE id = :id")
    suspend fun deleteFriend(id: String)

    @Query("DELETE FROM friends")
    suspend fun deleteAllFriends()
}
