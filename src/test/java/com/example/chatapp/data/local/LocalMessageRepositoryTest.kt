/*
 * Runs LocalMessageRepository against the Robolectric-backed database and checks, through its
 * public reads, what each write leaves behind. Every test starts from cleared local data and then
 * covers one area. These are chat and group summaries with unread counts and hiding, single
 * messages through delete, recall, burn and upload states, and server batches merged by
 * deduplicateAndInsert. Hiding goes straight to the DAOs from AppDatabase, so the order of calls
 * inside a test is part of what is checked.
 */
package com.example.chatapp.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.chatapp.data.UploadStatus
import com.example.chatapp.data.local.entity.LocalChat
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.dto.ChatMessageDTO
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric supplies a plain Application here, so getInstance gets a real Context without the
 * app's own Application class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalMessageRepositoryTest {
    private lateinit var repo: LocalMessageRepository

    @Before
    fun setUp() = runBlocking {
        repo = LocalMessageRepository.getInstance(ApplicationProvider.getApplicationContext())
        // Wiping in setUp keeps rows from other tests out of the single() calls and exact list
        // comparisons below.
        repo.clearAllLocalData()
    }

    /**
     * Builds a text message from u2 named Bob; only the id, chat, time and content vary between
     * calls.
     */
    private fun msg(id: String, chatId: String, time: String, content: String = "hi") =
        LocalMessage(id, chatId, "u2", "Bob", "", content, "text", time)

    @Test
    fun chatsAndGroupsKeepUnreadHiddenAndSummaries() = runBlocking {
        repo.ensureChatExists(LocalChat("c1", "u2", "Bob", "", "hello", "2024-01-01 10:00:00", 2))
        // A second ensure never overwrites the stored preview or count.
        repo.ensureChatExists(LocalChat("c1", "u2", "Bob", "", "", "", 0))
        repo.updateChatLastMessage("c1", "again", "2024-01-01 10:05:00", 1)
        var chat = repo.getAllLocalChats().single()
        assertEquals("again", chat.lastMessage)
        // 3 is the 2 stored by the first ensure plus the 1 passed here, so updateChatLastMessage
        // adds to the count instead of setting it.
        assertEquals(3, chat.unreadCount)
        // syncUnreadCount overwrites instead: 7 replaces 3.
        repo.syncUnreadCount("c1", 7)
        assertEquals(7, repo.getAllLocalChats().single().unreadCount)
        repo.clearChatUnreadCount("c1")
        repo.updateChatTargetNameByTargetId("u2", "Bobby")
        chat = repo.getAllLocalChats().single()
        assertEquals(0, chat.unreadCount)
        assertEquals("Bobby", chat.targetName)

        // A hidden chat leaves the home list but is still found by the friend-request sync.
        AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).chatDao().hideChat("c1")
        assertTrue(repo.getAllLocalChats().isEmpty())
        assertEquals(listOf("c1"), repo.getAllLocalChatsIncludeHidden().map { it.chatId })

        repo.ensureGroupChatExists(LocalGroupChat("g1", "Team", "", "", "", memberCount = 3))
        repo.updateGroupChatLastMessage("g1", "Bob: hi", "2024-01-01 11:00:00", 2)
        repo.ensureGroupChatExists(LocalGroupChat("g1", "Team", "", "", ""))
        repo.updateGroupChatInfo("g1", "Team A", "a.png", 4, "work")
        var group = repo.getAllLocalGroupChats().single()
        assertEquals("Bob: hi", group.lastMessage)
        // The count is the 2 from the update, because the second ensure left the count and preview
        // alone; updateGroupChatInfo changed name, avatar, members and remark without touching
        // them.
        assertEquals(2, group.unreadCount)
        assertEquals("Team A", group.groupName)
        assertEquals(4, group.memberCount)
        assertEquals("work", group.remark)
        repo.clearGroupChatUnreadCount("g1")
        repo.updateGroupChatMute("g1", true)
        group = repo.getAllLocalGroupChats().single()
        assertEquals(0, group.unreadCount)
        assertTrue(group.isMuted)
        AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).groupChatDao().hideGroupChat("g1")
        assertTrue(repo.getAllLocalGroupChats().isEmpty())
        // getAllLocalGroups still lists the hidden group, and deleteGroupChat removes it from that
        // list as well.
        assertEquals(1, repo.getAllLocalGroups().size)
        repo.deleteGroupChat("g1")
        assertTrue(repo.getAllLocalGroups().isEmpty())
    }

    @Test
    fun messagesDeletedRecalledBurnedAndUploadStatus() = runBlocking {
        repo.insertMessage(msg("m2", "c1", "2024-01-01 10:02:00"))
        repo.insertMessage(msg("m1", "c1", "2024-01-01 10:01:00"))
        repo.insertMessage(msg("m3", "c1", "2024-01-01 10:03:00"))
        // Inserted as m2, m1, m3 but read back in send-time order.
        assertEquals(listOf("m1", "m2", "m3"), repo.getMessagesByChatId("c1").map { it.messageId })

        repo.softDeleteMessageById("m1")
        assertEquals(listOf("m2", "m3"), repo.getMessagesByChatId("c1").map { it.messageId })
        // Soft deletion keeps the id in the DAO's deleted list, which the merge test relies on to
        // keep a server copy of that id out.
        assertEquals(listOf("m1"), repo.messageDao.getDeletedMessageIds())

        repo.updateMessageRecalled("m2", true)
        repo.updateLocalBurned("m3", true)
        assertTrue(repo.getMessageById("m2")!!.isRecalled)
        assertTrue(repo.getMessageById("m3")!!.toDomain().isBurned)

        // A pending upload that fails reads back as FAILED with its reason.
        repo.insertMessage(msg("tmp", "c1", "2024-01-01 10:04:00").copy(uploadStatus = "UPLOADING"))
        // A progress update leaves the status at UPLOADING.
        repo.updateMessageUploadProgress("tmp", 0.5f)
        assertEquals(UploadStatus.UPLOADING, repo.getMessageById("tmp")!!.toDomain().uploadStatus)
        repo.updateMessageUploadFailed("tmp", "网络异常")
        val failed = repo.getMessageById("tmp")!!.toDomain()
        assertEquals(UploadStatus.FAILED, failed.uploadStatus)
        assertEquals("网络异常", failed.uploadFailReason)
        // A retry that goes through swaps the pending row for the server copy.
        repo.replacePendingMessageWithServer("tmp", msg("srv", "c1", "2024-01-01 10:04:01"))
        // The pending id no longer resolves, and srv, timed one second after it, sorts last.
        assertNull(repo.getMessageById("tmp"))
        assertEquals("srv", repo.getMessagesByChatId("c1").last().messageId)

        // Clearing a chat's history tells the open chat screen.
        val event = async { repo.clearEvent.first() }
        // On runBlocking's single thread the async body would not start until await; yield lets
        // the collector start before the delete emits.
        yield()
        repo.deleteMessagesByChatId("c1")
        assertEquals("c1", event.await())
        assertTrue(repo.getMessagesByChatId("c1").isEmpty())
    }

    @Test
    fun deduplicateAndInsertDropsDuplicatesDeletedAndClearedHistory() = runBlocking {
        // Server copies for chat c1 from u2, with content matching what msg stored for the same
        // ids.
        fun dto(id: String, time: String, recalled: Boolean = false) =
            ChatMessageDTO(id = id, chat_id = "c1", content = "text $id", sender_id = "u2", send_time = time, is_recalled = recalled)

        // a is stored burned locally so the later merge can show that the flag survives.
        repo.insertMessage(msg("a", "c1", "2024-01-01 10:00:00", "text a").copy(isBurned = true))
        repo.insertMessage(msg("gone", "c1", "2024-01-01 10:00:30", "text gone"))
        repo.softDeleteMessagesByIds(listOf("gone"))

        val inserted = repo.deduplicateAndInsert(
            "c1",
            listOf(dto("a", "2024-01-01 10:00:00"), dto("gone", "2024-01-01 10:00:30"), dto("b", "2024-01-01 10:01:00"))
        )
        // Of three DTOs only b counts, because a is already stored and gone was soft-deleted.
        assertEquals(1, inserted)
        assertEquals(listOf("a", "b"), repo.getMessagesByChatId("c1").map { it.messageId })

        // A recall seen on the server rewrites the row but keeps the local burn.
        assertEquals(1, repo.deduplicateAndInsert("c1", listOf(dto("a", "2024-01-01 10:00:00", recalled = true))))
        // The merge above counted 1 because the recall changed the stored row for a.
        val a = repo.getMessageById("a")!!
        assertTrue(a.isRecalled)
        assertTrue(a.isBurned)

        // After a clear, history from before it stays out until the chat is unmarked.
        repo.markChatCleared("c1")
        // With no time argument to markChatCleared, this test's cutoff lies after the 2024 message
        // and before the 2999 one, so only the later one is accepted.
        assertEquals(0, repo.deduplicateAndInsert("c1", listOf(dto("old", "2024-01-01 10:02:00"))))
        assertEquals(1, repo.deduplicateAndInsert("c1", listOf(dto("new", "2999-01-01 00:00:00"))))
        repo.unmarkChatCleared("c1")
        // Once the mark is removed, the same older message is accepted.
        assertEquals(1, repo.deduplicateAndInsert("c1", listOf(dto("old", "2024-01-01 10:02:00"))))
        // gone stays out through every merge in this test.
        assertFalse(repo.getMessagesByChatId("c1").any { it.messageId == "gone" })
    }
}
