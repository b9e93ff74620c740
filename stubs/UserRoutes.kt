// Stand-in for the app's server, written for tests and local runs: accounts, profile, settings, blacklist, friends
// and friend requests (notes/api.md §2.1–2.5).
package stubserver

/** "profile public" off: a stranger (neither the user nor a friend) sees only the id, name and avatar. */
internal fun hidesProfile(u: User, viewer: User?) = viewer != u && !u.set("profile_public") && viewer?.id !in u.friends

internal fun ChatServer.userDto(u: User, viewer: User?): Map<String, Any> {
    val self = viewer == u
    val hide = hidesProfile(u, viewer)
    return linkedMapOf(
        "id" to u.id, "name" to u.name, "avatar" to u.avatar, "status" to status(u, viewer), "signature" to if (hide) "" else u.signature,
        "age" to if (hide) 0 else u.age, "gender" to if (hide) "未知" else u.gender, "phone" to if (self || u.set("phone_visible")) u.phone else "",
        "email" to if (self) u.email else "", "region" to if (hide) "" else u.region, "is_member" to u.isMember,
        "member_expire" to fmt(u.memberExpire), "remark" to (viewer?.remarks?.get(u.id) ?: ""),
        "invite_reward_member" to false, "paid_member_expire" to fmt(u.paidMemberExpire)
    )
}

internal fun ChatServer.friendDto(u: User, viewer: User): Map<String, Any> = hidesProfile(u, viewer).let { hide -> linkedMapOf(
    "id" to u.id, "name" to u.name, "avatar" to u.avatar, "status" to status(u, viewer), "signature" to if (hide) "" else u.signature,
    "age" to if (hide) 0 else u.age, "gender" to if (hide) "未知" else u.gender, "phone" to if (viewer == u || u.set("phone_visible") || u.id in viewer.friends) u.phone else "",
    "region" to if (hide) "" else u.region, "remark" to (viewer.remarks[u.id] ?: ""), "is_friend" to (u.id in viewer.friends)
) }

internal fun ChatServer.login(u: User): Map<String, Any> {
    u.lastSeen = now()
    return mapOf("token" to issueToken(u), "user" to userDto(u, u))
}

private fun ChatServer.checkCode(phone: String, code: String) {
    if (code.isEmpty() || smsCodes[phone] != code) fail(400, "验证码错误或已过期")
    smsCodes.remove(phone)
}

private fun ChatServer.byPhone(phone: String) = users.values.firstOrNull { it.phone == phone && !it.deleted }

/** Makes [a] and [b] friends and opens their chat for both. */
internal fun ChatServer.befriend(a: User, b: User) {
    a.friends += b.id; b.friends += a.id
    val c = pairChat(a.id, b.id)
    c.side(a.id).hidden = false; c.side(b.id).hidden = false
}

internal fun ChatServer.userRoutes() {
    on("POST", "api/sms/send", auth = false) {
        val phone = s("phone"); val type = s("type")
        if (phone.isBlank()) fail(400, "请输入手机号")
        val exists = byPhone(phone) != null
        if (type == "forgot" && !exists) fail(404, "该手机号未注册")
        if ((type == "register" || type == "change_phone") && exists) fail(400, "该手机号已被注册")
        val code = code6()
        smsCodes[phone] = code
        log("SMS code for $phone ($type): $code")
        Ok(null, "验证码已发送")
    }
    on("POST", "api/register", auth = false) {
        val phone = s("phone")
        if (phone.isBlank() || s("password").isBlank()) fail(400, "手机号和密码不能为空")
        if (byPhone(phone) != null) fail(400, "该手机号已被注册")
        checkCode(phone, s("code"))
        val u = newUser(s("name").ifBlank { "用户" + phone.takeLast(4) }, phone, s("password"))
        u.inviterId = s("inviter_id").takeIf { users[it]?.deleted == false }.orEmpty()
        Ok(login(u), "注册成功")
    }
    on("POST", "api/login", auth = false) {
        val id = s("id").ifBlank { s("user_id") }
        val u = (if (id.isNotBlank()) users[id]?.takeUnless { it.deleted } else byPhone(s("phone"))) ?: fail(404, "用户不存在")
        if (u.failedLogins >= 8) throw Fail(403, "密码错误次数过多，账号已锁定", mapOf("remaining" to 0))
        if (u.password != s("password")) {
            u.failedLogins++
            throw Fail(400, "密码错误", mapOf("remaining" to 8 - u.failedLogins))
        }
        u.failedLogins = 0
        u.device = "${req.getHeader("X-Device-Name").orEmpty()} ${req.getHeader("X-Device-Model").orEmpty()}".trim()
        Ok(login(u), "登录成功")
    }
    on("POST", "api/logout", auth = false) { tokens.remove(tokenOf(req)); Unit }
    on("POST", "api/heartbeat") { me.lastSeen = now(); Unit }
    on("POST", "api/password/reset", auth = false) {
        val u = byPhone(s("phone")) ?: fail(404, "该手机号未注册")
        checkCode(u.phone, s("code"))
        u.password = s("password"); u.failedLogins = 0
        Ok(null, "密码已重置")
    }
    on("PUT", "api/password") {
        if (me.password != s("old_password")) fail(400, "原密码错误")
        me.password = s("new_password")
        Ok(null, "密码已修改")
    }
    on("PUT", "api/phone") {
        val phone = s("new_phone")
        if (byPhone(phone) != null) fail(400, "该手机号已被注册")
        checkCode(phone, s("code"))
        me.phone = phone
        Ok(null, "手机号已修改")
    }
    on("PUT", "api/email") { me.email = s("email"); Unit }
    on("DELETE", "api/account") {
        val u = me
        u.deleted = true
        u.friends.forEach { users[it]?.friends?.remove(u.id) }
        u.friends.clear()
        tokens.values.removeAll { it == u.id }
        sockets.remove(u.id)?.forEach { it.close(1000, "account deleted") }
        Ok(null, "账号已注销")
    }

    // profile
    on("GET", "api/profile") { userDto(me, me) }
    on("PUT", "api/profile") {
        val u = me
        parts.firstOrNull { it.filename != null }?.let { u.avatar = store(it) }
        s("name").takeIf { it.isNotBlank() }?.let { u.name = clean(it).first }
        s("avatar").takeIf { it.isNotBlank() }?.let { u.avatar = it }
        s("signature").takeIf { it.isNotBlank() }?.let { u.signature = clean(it).first }
        i("age")?.let { u.age = it }
        s("gender").takeIf { it.isNotBlank() }?.let { u.gender = it }
        s("region").takeIf { it.isNotBlank() }?.let { u.region = it }
        Ok(userDto(u, u), "资料已更新")
    }
    on("GET", "api/users/search") {
        val k = q("keyword").trim()
        users.values.filter { !it.deleted && ((it.phone == k && it.set("add_by_phone")) || (it.id == k && it.set("add_by_id")) || (k.isNotEmpty() && k in it.name)) }
            .map { friendDto(it, me) }
    }
    on("GET", "api/users/{}") { userDto(user(p(0)), me) }
    on("POST", "api/contacts/check") {
        val phones = list("phones").map { it.filter(Char::isDigit).removePrefix("86").takeLast(11) }.filter { it.isNotEmpty() }.toSet()
        mapOf("total" to phones.size, "registered" to phones.count { byPhone(it) != null })
    }

    // settings and blacklist
    on("GET", "api/settings") { mapOf("user_id" to me.id) + me.settings }
    on("PUT", "api/settings") {
        body.keySet().filter { it in defaultSettings }.forEach { k -> b(k)?.let { me.settings[k] = it } }
        Ok(null, "设置已保存")
    }
    on("GET", "api/blacklist/check") {
        val t = q("target_id")
        mapOf("i_blocked_them" to (t in me.blocked), "they_blocked_me" to (users[t]?.blocked?.containsKey(me.id) == true))
    }
    on("GET", "api/blacklist") {
        me.blocked.mapNotNull { (id, at) ->
            val u = users[id] ?: return@mapNotNull null
            mapOf("id" to id, "black_user_id" to id, "name" to u.name, "avatar" to u.avatar, "phone" to "", "gender" to u.gender,
                "region" to u.region, "status" to status(u, me), "create_time" to fmt(at))
        }
    }
    on("POST", "api/blacklist") { me.blocked[user(s("black_user_id")).id] = now(); Ok(null, "已加入黑名单") }
    on("DELETE", "api/blacklist/{}") { me.blocked.remove(p(0)); Ok(null, "已移出黑名单") }

    // friends
    on("GET", "api/friends") { me.friends.mapNotNull { users[it] }.map { userDto(it, me) } }
    on("GET", "api/contacts") { me.friends.mapNotNull { users[it] }.map { friendDto(it, me) } }
    on("DELETE", "api/friends/{}") {
        val f = p(0)
        if (f !in me.friends) fail(400, "对方不是你的好友")
        me.friends.remove(f); users[f]?.friends?.remove(me.id)
        Ok(null, "已删除好友")
    }
    on("GET", "api/friends/{}/setting") {
        val f = user(p(0))
        val side = findPairChat(me.id, f.id)?.side(me.id)
        mapOf("remark" to (me.remarks[f.id] ?: ""), "is_muted" to (side?.muted ?: false), "is_blacklist" to (f.id in me.blocked),
            "is_pinned" to (side?.pinned ?: false))
    }
    on("PUT", "api/friends/remark") { me.remarks[user(s("friend_id")).id] = s("remark"); Ok(null, "备注已修改") }
    on("PUT", "api/friends/mute") { pairChat(me.id, user(s("friend_id")).id).side(me.id).muted = b("is_muted") ?: false; Unit }
    on("PUT", "api/friends/blacklist") {
        val f = user(s("friend_id"))
        if (b("is_blacklist") == true) me.blocked[f.id] = now() else me.blocked.remove(f.id)
        Unit
    }

    // friend requests
    on("GET", "api/friend_requests") {
        friendRequests.filter { it.to == me.id && me.id !in it.hiddenFor && users[it.from]?.deleted == false }.sortedByDescending { it.time }.map { r ->
            val f = users.getValue(r.from)
            mapOf("id" to r.id, "user_id" to r.from, "target_id" to r.to, "sender_name" to f.name, "sender_avatar" to f.avatar,
                "sender_gender" to f.gender, "sender_age" to f.age, "sender_region" to f.region, "message" to r.message,
                "source" to r.source, "status" to r.status, "request_time" to fmt(r.time), "is_read" to (r.status != "pending"))
        }
    }
    on("GET", "api/friend_requests/outgoing") {
        friendRequests.filter { it.from == me.id && me.id !in it.hiddenFor }.sortedByDescending { it.time }.map { r ->
            mapOf("id" to r.id, "user_id" to r.from, "target_id" to r.to, "message" to r.message, "source" to r.source,
                "status" to r.status, "request_time" to fmt(r.time), "created_at" to fmt(r.time))
        }
    }
    on("POST", "api/friend_requests") {
        val t = user(s("target_id")); val source = s("source")
        if (t == me) fail(400, "不能添加自己为好友")
        if (t.id in me.friends) fail(400, "对方已经是你的好友")
        if (me.id in t.blocked) fail(403, "对方拒绝了你的好友申请")
        if (t.id in me.blocked) fail(400, "你已将对方加入黑名单")
        val way = mapOf("phone" to "add_by_phone", "id" to "add_by_id", "nearby" to "add_by_nearby", "group" to "add_by_group")[source]
        if (way != null && !t.set(way)) fail(403, "对方设置了不允许通过此方式添加")
        if (!t.set("require_friend_verification")) {
            befriend(me, t)
            friendRequests.filter { it.from == me.id && it.to == t.id && it.status == "pending" }.forEach { it.status = "accepted" }
            return@on Ok(null, "已添加为好友")
        }
        val r = friendRequests.firstOrNull { it.from == me.id && it.to == t.id && it.status == "pending" }
        if (r != null) { r.message = s("message"); r.source = source; r.time = now(); r.hiddenFor.clear() }
        else friendRequests += FriendReq(newId("fr"), me.id, t.id, s("message"), source, now())
        Ok(null, "申请已发送")
    }
    on("POST", "api/friend_requests/accept") {
        val r = friendRequests.firstOrNull { it.id == s("request_id") && it.to == me.id } ?: fail(404, "申请不存在")
        if (r.status != "pending") fail(400, "该申请已处理")
        r.status = "accepted"
        befriend(me, user(r.from))
        Ok(null, "已添加为好友")
    }
    on("POST", "api/friend_requests/reject") {
        val r = friendRequests.firstOrNull { it.id == s("request_id") && it.to == me.id } ?: fail(404, "申请不存在")
        if (r.status != "pending") fail(400, "该申请已处理")
        r.status = "rejected"
        Ok(null, "已拒绝")
    }
    on("DELETE", "api/friend_requests") {
        val r = friendRequests.firstOrNull { it.id == q("request_id") && (it.to == me.id || it.from == me.id) } ?: fail(404, "申请不存在")
        r.hiddenFor += me.id
        Ok(null, "已删除")
    }
}
