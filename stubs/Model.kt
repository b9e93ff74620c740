// Stand-in for the app's server, written for tests and local runs: the in-memory records it keeps.
// Not the product's server; see ChatServer.kt.
package stubserver

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

/** ms → "yyyy-MM-dd HH:mm:ss" in the local zone, the app's format; 0 → "". */
fun fmt(ms: Long): String = if (ms <= 0) "" else timeFormat.format(Instant.ofEpochMilli(ms))

/** Reads "yyyy-MM-dd HH:mm:ss", ISO date-times, or epoch s/ms; blank or unreadable → 0. */
fun parseTime(s: String?): Long {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return 0
    t.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
    return runCatching { LocalDateTime.parse(t.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(t).toEpochMilli() }
        .getOrDefault(0)
}

val defaultSettings: Map<String, Boolean> = linkedMapOf(
    "require_friend_verification" to true, "require_group_verification" to true, "add_by_phone" to true,
    "add_by_group" to true, "add_by_id" to true, "add_by_nearby" to true, "profile_public" to true,
    "phone_visible" to false, "online_visible" to true, "read_receipt" to true, "friend_recommendation" to true,
    "notification_enabled" to true, "sound_enabled" to true, "show_detail" to true
)

class User(val id: String, var phone: String, var name: String, var password: String) {
    var avatar = ""; var signature = ""; var age = 0; var gender = "未知"; var email = ""; var region = ""
    var memberExpire = 0L; var paidMemberExpire = 0L; var inviterId = ""
    val settings = LinkedHashMap(defaultSettings)
    val friends = LinkedHashSet<String>()
    val remarks = HashMap<String, String>()
    val blocked = LinkedHashMap<String, Long>() // blocked user id → when
    var failedLogins = 0; var staff = false; var muted = false; var muteExpire = ""
    var lastSeen = 0L; var lat: Double? = null; var lng: Double? = null; var nearbyShares = 0; var lastShare = 0L
    var deleted = false; var device = ""
    val createdAt = System.currentTimeMillis()
    val isMember get() = memberExpire > System.currentTimeMillis()
    fun set(key: String) = settings[key] ?: true
}

/** Per-user view of a chat or group: pin, mute, unread, hidden, and the seq up to which it was cleared. */
class Side { var pinned = false; var muted = false; var unread = 0; var hidden = false; var clearedSeq = 0L; var remark = "" }

class Chat(val id: String, val a: String, val b: String) {
    val sides = hashMapOf(a to Side(), b to Side())
    val messages = ArrayList<Msg>()
    fun other(me: String) = if (me == a) b else a
    fun side(u: String) = sides.getOrPut(u) { Side() }
}

class Msg(
    val id: String, val seq: Long, val convId: String, val isGroup: Boolean, val senderId: String,
    var content: String, val type: String, val time: Long, val burn: Boolean,
    val cardId: String, val cardName: String, val cardAvatar: String, val quote: Msg?
) {
    var recalledAt = 0L; var recalledContent = ""; var burnedAt = 0L; var viewedAt = 0L
    val hiddenFor = HashSet<String>()
    val recalled get() = recalledAt > 0
}

class Group(val id: String, var name: String, var ownerId: String) {
    val members = LinkedHashMap<String, String>() // user id → "owner" | "admin" | "member"
    val sides = HashMap<String, Side>()
    val messages = ArrayList<Msg>()
    var announcement = ""; var avatar = ""; var verifyJoin = false
    val createdAt = System.currentTimeMillis()
    fun side(u: String) = sides.getOrPut(u) { Side() }
    fun canManage(u: String) = members[u] == "owner" || members[u] == "admin"
}

class FriendReq(val id: String, val from: String, val to: String, var message: String, var source: String, var time: Long) {
    var status = "pending"; val hiddenFor = HashSet<String>()
}

class GroupInvite(val id: String, val groupId: String, val inviter: String, val invitee: String, val message: String) {
    var status = "pending"; var isRead = false; var hidden = false; val time = System.currentTimeMillis()
}

class JoinReq(val id: String, val groupId: String, val applicant: String, val inviter: String, val message: String, var status: String) {
    var reviewTime = 0L; val readBy = HashSet<String>(); val hiddenFor = HashSet<String>(); val time = System.currentTimeMillis()
}

class Post(val id: String, val userId: String, val content: String, val images: List<String>, val location: String) {
    val time = System.currentTimeMillis(); val likes = LinkedHashSet<String>(); var shares = 0; var deleted = false
}

class Comment(val id: String, val postId: String, val userId: String, val content: String) { val time = System.currentTimeMillis() }

class Order(val id: String, val userId: String, val plan: String, val method: String, val amount: Double) {
    var status = "pending"; val time = System.currentTimeMillis()
}

class CsMsg(val id: String, val userId: String, val sender: String, val content: String) { val time = System.currentTimeMillis() }

class RecallEvent(val messageId: String, val chatId: String, val groupId: String, val isGroup: Boolean, val time: Long)

class Upload(val contentType: String, val bytes: ByteArray)
