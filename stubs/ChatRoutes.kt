// Stand-in for the app's server, written for tests and local runs: private chats, messages and group messages, recall
// events and sync (notes/api.md §2.6, §2.8), with WebSocket pushes of new_message / group_message / chat_update.
package stubserver

internal fun ChatServer.findPairChat(a: String, b: String) = chats.values.firstOrNull { (it.a == a && it.b == b) || (it.a == b && it.b == a) }

internal fun ChatServer.pairChat(a: String, b: String): Chat =
    findPairChat(a, b) ?: Chat(newId("c"), a, b).also { chats[it.id] = it }

private fun ChatServer.myChat(id: String, me: User): Chat {
    val c = chats[id] ?: fail(404, "会话不存在")
    if (me.id != c.a && me.id != c.b) fail(403, "无权访问该会话")
    return c
}

internal fun ChatServer.myGroup(id: String, me: User): Group {
    val g = groups[id] ?: fail(404, "群聊不存在")
    if (me.id !in g.members) fail(403, "你不是该群成员")
    return g
}

internal fun ChatServer.burned(m: Msg) = m.burnedAt > 0 || (m.viewedAt > 0 && now() > m.viewedAt + 10_000)

internal fun ChatServer.msgDto(m: Msg, viewer: String): Map<String, Any> {
    val s = users[m.senderId]
    val gone = m.recalled || burned(m)
    return linkedMapOf<String, Any>(
        "id" to m.id, (if (m.isGroup) "group_id" else "chat_id") to m.convId, "content" to if (gone) "" else m.content,
        "type" to m.type, "sender_id" to m.senderId, "sender_name" to (s?.name ?: ""), "sender_avatar" to (s?.avatar ?: ""),
        "send_time" to fmt(m.time), "is_self" to (m.senderId == viewer), "is_recalled" to m.recalled,
        "recalled_at" to fmt(m.recalledAt), "recalled_content" to if (m.senderId == viewer) m.recalledContent else "",
        "is_burn_after_read" to m.burn, "is_burned" to burned(m), "burn_duration" to 10,
        "burned_at" to fmt(if (m.burnedAt > 0) m.burnedAt else if (burned(m)) m.viewedAt + 10_000 else 0),
        "card_user_id" to m.cardId, "card_user_name" to m.cardName, "card_user_avatar" to m.cardAvatar
    ).also { d ->
        m.quote?.let { q -> d["quote_message"] = mapOf("id" to q.id, "content" to if (q.recalled) "" else q.content,
            "sender_id" to q.senderId, "sender_name" to (users[q.senderId]?.name ?: "")) }
    }
}

internal fun preview(m: Msg): String = when {
    m.recalled -> "撤回了一条消息"
    m.burn -> "[阅后即焚]"
    else -> when (m.type) {
        "image" -> "[图片]"; "video" -> "[视频]"; "voice" -> "[语音]"; "card" -> "[名片]"; "group_card" -> "[群名片]"
        "post_share" -> "[动态]"; else -> m.content
    }
}

internal fun visible(list: List<Msg>, side: Side, viewer: String) = list.filter { it.seq > side.clearedSeq && viewer !in it.hiddenFor }

internal fun ChatServer.chatDto(c: Chat, me: User): Map<String, Any> {
    val t = users[c.other(me.id)]
    val side = c.side(me.id)
    val last = visible(c.messages, side, me.id).lastOrNull()
    return linkedMapOf(
        "id" to c.id, "user_id" to me.id, "target_id" to c.other(me.id),
        "target_name" to (me.remarks[c.other(me.id)]?.takeIf { it.isNotBlank() } ?: t?.name ?: ""),
        "target_avatar" to (t?.avatar ?: ""), "target_status" to (t?.let { status(it, me) } ?: "离线"),
        "last_message" to (last?.let(::preview) ?: ""), "last_time" to fmt(last?.time ?: 0),
        "unread_count" to side.unread, "is_pinned" to side.pinned, "is_muted" to side.muted
    )
}

internal fun ChatServer.myChats(me: User) = chats.values.filter { (it.a == me.id || it.b == me.id) && !it.side(me.id).hidden && users[it.other(me.id)]?.deleted == false }
    .map { chatDto(it, me) }.sortedWith(compareByDescending<Map<String, Any>> { it["is_pinned"] as Boolean }.thenByDescending { it["last_time"] as String })

/** The checks every send makes before a message is stored. */
private fun ChatServer.mayPost(me: User) {
    if (me.muted) fail(403, "你已被禁言")
    if (memberOnlyChat && !me.isMember) fail(403, "仅会员可发送消息，请先开通会员")
}

/** Stores a message from [me] in chat or group [convId] and tells the others. */
internal fun ChatServer.post(me: User, convId: String, isGroup: Boolean, c: Call?, content0: String, type0: String, quoteId: String = "", copy: Msg? = null): Ok {
    mayPost(me)
    val type = type0.ifBlank { "text" }
    val (content, cleaned) = if (type == "text") clean(content0) else content0 to false
    if (content.isBlank() && type == "text") fail(400, "消息内容不能为空")
    val list = if (isGroup) myGroup(convId, me).messages else myChat(convId, me).messages
    if (!isGroup) {
        val other = users[myChat(convId, me).other(me.id)]
        if (other == null || other.deleted) fail(400, "对方账号已注销")
        if (me.id in other.blocked) fail(403, "消息已发出，但被对方拒收了")
    }
    val quote = if (quoteId.isNotEmpty()) list.firstOrNull { it.id == quoteId } ?: fail(404, "引用的消息不存在") else null
    fun s(k: String) = c?.s(k).orEmpty()
    val m = Msg(newId("m"), nextSeq(), convId, isGroup, me.id, content, type, now(), c?.b("is_burn_after_read") == true,
        copy?.cardId ?: s("card_user_id").ifEmpty { s("card_group_id") }, copy?.cardName ?: s("card_user_name").ifEmpty { s("card_group_name") },
        copy?.cardAvatar ?: s("card_user_avatar").ifEmpty { s("card_group_avatar") }, quote)
    list += m
    deliver(m)
    return Ok(msgDto(m, me.id), if (cleaned) "消息包含敏感词，已自动处理" else "发送成功")
}

/** Bumps unread for the other side(s) and pushes the message to them. */
private fun ChatServer.deliver(m: Msg) {
    if (m.isGroup) {
        val g = groups.getValue(m.convId)
        g.members.keys.forEach { u ->
            val side = g.side(u); side.hidden = false
            if (u == m.senderId) return@forEach
            side.unread++
            push(u, "group_message", msgDto(m, u) + ("is_group" to true), m.senderId)
        }
    } else {
        val c = chats.getValue(m.convId)
        val to = c.other(m.senderId)
        c.side(m.senderId).hidden = false
        val side = c.side(to); side.hidden = false; side.unread++
        push(to, "new_message", msgDto(m, to) + ("is_group" to false), m.senderId)
        push(to, "chat_update", mapOf("chat_id" to c.id, "unread_count" to side.unread))
    }
}

private fun ChatServer.findMsg(id: String, me: User, group: Boolean): Pair<Msg, Any> {
    if (group) groups.values.forEach { g -> g.messages.firstOrNull { it.id == id }?.let { if (me.id !in g.members) fail(403, "你不是该群成员"); return it to g } }
    else chats.values.forEach { c -> c.messages.firstOrNull { it.id == id }?.let { myChat(c.id, me); return it to c } }
    fail(404, "消息不存在")
}

private fun ChatServer.anyMsg(id: String, me: User) = runCatching { findMsg(id, me, false) }.getOrElse { findMsg(id, me, true) }.first

private fun ChatServer.recall(me: User, id: String, group: Boolean): Map<String, Any> {
    val (m, conv) = findMsg(id, me, group)
    val admin = conv is Group && conv.canManage(me.id)
    if (m.senderId != me.id && !admin) fail(403, "只能撤回自己的消息")
    if (m.recalled) fail(400, "消息已撤回")
    if (m.senderId == me.id && now() - m.time > 120_000) fail(400, "消息发送超过2分钟，无法撤回")
    m.recalledAt = now(); m.recalledContent = m.content
    recallEvents += RecallEvent(m.id, if (group) "" else m.convId, if (group) m.convId else "", group, m.recalledAt)
    if (conv is Group) conv.members.keys.filter { it != me.id }.forEach { push(it, "group_update", mapOf("group_id" to conv.id)) }
    if (conv is Chat) conv.other(me.id).let { push(it, "chat_update", mapOf("chat_id" to conv.id, "unread_count" to conv.side(it).unread)) }
    return mapOf("message_id" to m.id, "type" to m.type, "recalled_content" to m.recalledContent, "recalled_at" to fmt(m.recalledAt))
}

private fun ChatServer.burnView(me: User, id: String, group: Boolean, burnNow: Boolean) {
    val m = findMsg(id, me, group).first
    if (burnNow) { if (m.burnedAt == 0L) m.burnedAt = now() }
    else if (m.senderId != me.id && m.viewedAt == 0L) m.viewedAt = now()
}

internal fun ChatServer.groupConv(g: Group, me: User): Map<String, Any> {
    val side = g.side(me.id)
    val last = visible(g.messages, side, me.id).lastOrNull()
    return linkedMapOf(
        "id" to g.id, "name" to g.name, "owner_id" to g.ownerId, "admins" to g.members.filterValues { it == "admin" }.keys.toList(),
        "announcement" to g.announcement, "avatar" to g.avatar, "member_count" to g.members.size,
        "last_message" to (last?.let { m -> if (m.type == "system") m.content else "${users[m.senderId]?.name ?: ""}: ${preview(m)}" } ?: ""),
        "last_time" to fmt(last?.time ?: 0), "unread_count" to side.unread, "is_pinned" to side.pinned, "is_muted" to side.muted,
        "remark" to side.remark, "created_at" to fmt(g.createdAt)
    )
}

internal fun ChatServer.myGroups(me: User) = groups.values.filter { me.id in it.members }.map { groupConv(it, me) }
    .sortedWith(compareByDescending<Map<String, Any>> { it["is_pinned"] as Boolean }.thenByDescending { it["last_time"] as String })

internal fun ChatServer.chatRoutes() {
    on("GET", "api/chats") { myChats(me) }
    on("POST", "api/chats/get_or_create") {
        val t = user(s("target_id"))
        if (t == me) fail(400, "不能和自己聊天")
        val c = pairChat(me.id, t.id)
        c.side(me.id).hidden = false
        mapOf("id" to c.id)
    }
    on("DELETE", "api/chats") { myChat(q("chat_id"), me).side(me.id).hidden = true; Unit }
    on("PUT", "api/chats/pin") { myChat(q("chat_id"), me).side(me.id).pinned = qBool("pinned"); Unit }
    on("PUT", "api/chats/mute") { myChat(q("chat_id"), me).side(me.id).muted = qBool("muted"); Unit }
    on("PUT", "api/chats/read") { myChat(q("chat_id"), me).side(me.id).unread = 0; Unit }

    on("GET", "api/messages") { val c = myChat(q("chat_id"), me); visible(c.messages, c.side(me.id), me.id).map { msgDto(it, me.id) } }
    on("POST", "api/messages") { post(me, s("chat_id"), false, this, s("content"), s("type")) }
    on("POST", "api/messages/quote") { post(me, s("chat_id"), false, this, s("content"), s("type"), s("quote_message_id")) }
    on("POST", "api/messages/forward") {
        val m = anyMsg(s("message_id"), me)
        post(me, s("to_chat_id"), false, this, m.content, m.type, copy = m)
    }
    on("POST", "api/messages/clear_all") {
        chats.values.filter { it.a == me.id || it.b == me.id }.forEach { it.side(me.id).apply { clearedSeq = nextSeq(); unread = 0 } }
        groups.values.filter { me.id in it.members }.forEach { it.side(me.id).apply { clearedSeq = nextSeq(); unread = 0 } }
        Ok(null, "聊天记录已清空")
    }
    on("POST", "api/messages/clear_chat") { myChat(s("chat_id"), me).side(me.id).apply { clearedSeq = nextSeq(); unread = 0 }; Ok(null, "聊天记录已清空") }
    on("DELETE", "api/messages/{}") { findMsg(p(0), me, false).first.hiddenFor += me.id; Unit }
    on("PUT", "api/messages/recall") { Ok(recall(me, q("message_id"), false), "已撤回") }
    on("POST", "api/messages/{}/burn") { burnView(me, p(0), false, true); Unit }
    on("POST", "api/messages/{}/burn_view") { burnView(me, p(0), false, false); Unit }
    on("GET", "api/messages/sync") {
        val after = parseTime(q("after_time"))
        val msgs = chats.values.filter { it.a == me.id || it.b == me.id }
            .flatMap { c -> visible(c.messages, c.side(me.id), me.id).filter { it.time > after } }.sortedBy { it.seq }
        mapOf("messages" to msgs.map { msgDto(it, me.id) }, "chats" to myChats(me))
    }
    on("GET", "api/recall_events") {
        val since = parseTime(q("since"))
        recallEvents.filter { e ->
            e.time > since && (if (e.isGroup) groups[e.groupId]?.members?.containsKey(me.id) == true
            else chats[e.chatId]?.let { it.a == me.id || it.b == me.id } == true)
        }.map { mapOf("message_id" to it.messageId, "chat_id" to it.chatId, "group_id" to it.groupId, "is_group" to it.isGroup, "timestamp" to it.time) }
    }

    on("GET", "api/group_messages") { val g = myGroup(q("group_id"), me); visible(g.messages, g.side(me.id), me.id).map { msgDto(it, me.id) } }
    on("POST", "api/group_messages") { post(me, s("group_id"), true, this, s("content"), s("type")) }
    on("POST", "api/group_messages/quote") { post(me, s("group_id"), true, this, s("content"), s("type"), s("quote_message_id")) }
    on("POST", "api/group_messages/forward") {
        val m = anyMsg(s("message_id"), me)
        post(me, s("to_group_id"), true, this, m.content, m.type, copy = m)
    }
    on("POST", "api/group_messages/clear_group") { myGroup(s("group_id"), me).side(me.id).apply { clearedSeq = nextSeq(); unread = 0 }; Ok(null, "聊天记录已清空") }
    on("DELETE", "api/group_messages/{}") { findMsg(p(0), me, true).first.hiddenFor += me.id; Unit }
    on("PUT", "api/group_messages/recall") { Ok(recall(me, q("message_id"), true), "已撤回") }
    on("POST", "api/group_messages/{}/burn") { burnView(me, p(0), true, true); Unit }
    on("POST", "api/group_messages/{}/burn_view") { burnView(me, p(0), true, false); Unit }
    on("GET", "api/group_messages/sync") {
        val after = parseTime(q("after_time"))
        val msgs = groups.values.filter { me.id in it.members }
            .flatMap { g -> visible(g.messages, g.side(me.id), me.id).filter { it.time > after } }.sortedBy { it.seq }
        mapOf("messages" to msgs.map { msgDto(it, me.id) }, "groups" to myGroups(me))
    }
}
