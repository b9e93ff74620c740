// Stand-in for the app's server, written for tests and local runs: groups, their members and roles, settings,
// invitations and join requests (notes/api.md §2.7, §2.9), with group_update pushes.
package stubserver

private fun ChatServer.managed(id: String, me: User): Group {
    val g = myGroup(id, me)
    if (!g.canManage(me.id)) fail(403, "只有群主或管理员可以操作")
    return g
}

private fun ChatServer.owned(id: String, me: User): Group {
    val g = myGroup(id, me)
    if (g.ownerId != me.id) fail(403, "只有群主可以操作")
    return g
}

/** Tells every member (and [extra]) that the group changed. */
private fun ChatServer.changed(g: Group, vararg extra: String) =
    (g.members.keys + extra).toSet().forEach { push(it, "group_update", mapOf("group_id" to g.id)) }

private fun ChatServer.system(g: Group, text: String) {
    g.messages += Msg(newId("m"), nextSeq(), g.id, true, g.ownerId, text, "system", now(), false, "", "", "", null)
}

private fun ChatServer.addMember(g: Group, u: User, by: User?) {
    if (u.id in g.members) return
    g.members[u.id] = "member"
    g.side(u.id).apply { hidden = false; clearedSeq = nextSeq() }
    system(g, if (by != null && by != u) "${by.name} 邀请 ${u.name} 加入了群聊" else "${u.name} 加入了群聊")
    changed(g)
}

private fun ChatServer.removeMember(g: Group, userId: String) {
    g.members.remove(userId)
    g.sides.remove(userId)
    changed(g, userId)
}

private fun ChatServer.joinDto(r: JoinReq, me: User): Map<String, Any> {
    val g = groups[r.groupId]; val a = users[r.applicant]; val i = users[r.inviter]
    return mapOf("id" to r.id, "group_id" to r.groupId, "group_name" to (g?.name ?: ""), "group_avatar" to (g?.avatar ?: ""),
        "applicant_id" to r.applicant, "applicant_name" to (a?.name ?: ""), "applicant_avatar" to (a?.avatar ?: ""),
        "inviter_id" to r.inviter, "inviter_name" to (i?.name ?: ""), "message" to r.message, "status" to r.status,
        "request_time" to fmt(r.time), "review_time" to fmt(r.reviewTime), "is_read" to (me.id in r.readBy))
}

private fun ChatServer.review(id: String, me: User, approve: Boolean): Ok {
    val r = joinRequests.firstOrNull { it.id == id } ?: fail(404, "申请不存在")
    val g = managed(r.groupId, me)
    if (r.status != "pending" && r.status != "waiting_review") fail(400, "该申请已处理")
    r.status = if (approve) "approved" else "rejected"; r.reviewTime = now()
    groupInvites.filter { it.groupId == g.id && it.invitee == r.applicant && it.status == "waiting_review" }
        .forEach { it.status = if (approve) "accepted" else "rejected" }
    if (approve) users[r.applicant]?.takeUnless { it.deleted }?.let { addMember(g, it, users[r.inviter]) }
    return Ok(null, if (approve) "已同意" else "已拒绝")
}

/** [inviter] brings [u] into [g]: straight in, or a join request when the group verifies joins. */
private fun ChatServer.bringIn(g: Group, u: User, inviter: User, message: String): String {
    if (g.verifyJoin && !g.canManage(inviter.id)) {
        joinRequests += JoinReq(newId("gj"), g.id, u.id, inviter.id, message, "waiting_review")
        changed(g)
        return "已提交，等待群主或管理员审核"
    }
    addMember(g, u, inviter)
    return "已加入群聊"
}

internal fun ChatServer.groupRoutes() {
    on("GET", "api/groups") { myGroups(me) }
    on("GET", "api/groups/all") { myGroups(me) }
    on("GET", "api/groups/search") {
        val k = q("keyword").trim()
        groups.values.filter { k.isNotEmpty() && (it.id == k || it.name.contains(k)) }
            .map { mapOf("id" to it.id, "name" to it.name, "avatar" to it.avatar, "member_count" to it.members.size, "is_verify_join" to it.verifyJoin) }
    }
    on("GET", "api/group_detail") {
        val g = groups[q("group_id")] ?: fail(404, "群聊不存在")
        val side = g.side(me.id)
        mapOf("id" to g.id, "name" to g.name, "owner_id" to g.ownerId, "announcement" to g.announcement, "avatar" to g.avatar,
            "member_count" to g.members.size, "is_pinned" to side.pinned, "is_muted" to side.muted, "remark" to side.remark,
            "is_verify_join" to g.verifyJoin, "created_at" to fmt(g.createdAt),
            "members" to g.members.mapNotNull { (id, role) ->
                val u = users[id] ?: return@mapNotNull null
                mapOf("user_id" to id, "user_name" to u.name, "user_avatar" to u.avatar, "user_status" to status(u, me),
                    "group_nickname" to "", "role" to role)
            })
    }
    on("POST", "api/groups") {
        val members = list("member_ids").filter { it != me.id }.map { user(it) }
        val name = clean(s("name").ifBlank { (listOf(me) + members).take(3).joinToString("、") { it.name } }).first
        val g = Group(newId("g"), name, me.id)
        g.avatar = s("avatar")
        g.members[me.id] = "owner"
        members.forEach { g.members[it.id] = "member" }
        groups[g.id] = g
        if (members.isNotEmpty()) system(g, "${me.name} 邀请 ${members.joinToString("、") { it.name }} 加入了群聊")
        changed(g)
        Ok(mapOf("id" to g.id, "name" to g.name, "owner_id" to g.ownerId, "created_at" to fmt(g.createdAt)), "群聊已创建")
    }
    on("POST", "api/groups/{}/join") {
        val g = groups[p(0)] ?: fail(404, "群聊不存在")
        if (me.id in g.members) fail(400, "你已在群中")
        if (g.verifyJoin) {
            if (joinRequests.none { it.groupId == g.id && it.applicant == me.id && it.status == "pending" })
                joinRequests += JoinReq(newId("gj"), g.id, me.id, "", "", "pending")
            g.members.keys.filter { g.canManage(it) }.forEach { push(it, "group_update", mapOf("group_id" to g.id)) }
            return@on Ok(mapOf("is_verify_join" to true), "已提交入群申请，等待审核")
        }
        addMember(g, me, null)
        Ok(mapOf("is_verify_join" to false), "已加入群聊")
    }
    on("PUT", "api/groups/read") { myGroup(q("group_id"), me).side(me.id).unread = 0; Unit }
    on("DELETE", "api/groups") {
        val g = myGroup(q("group_id"), me)
        if (g.ownerId == me.id) fail(400, "群主不能退出群聊，请先转让群主或解散群聊")
        system(g, "${me.name} 退出了群聊")
        removeMember(g, me.id)
        Ok(null, "已退出群聊")
    }
    on("PUT", "api/groups/pin") { myGroup(q("group_id"), me).side(me.id).pinned = qBool("pinned"); Unit }
    on("PUT", "api/groups/mute") { myGroup(q("group_id"), me).side(me.id).muted = qBool("muted"); Unit }
    on("PUT", "api/groups/remark") { myGroup(s("group_id"), me).side(me.id).remark = s("remark"); Ok(null, "备注已修改") }
    on("PUT", "api/groups/{}/transfer") {
        val g = owned(p(0), me)
        val t = s("new_owner_id")
        if (t !in g.members || t == me.id) fail(400, "新群主必须是群成员")
        g.members[me.id] = "member"; g.members[t] = "owner"; g.ownerId = t
        system(g, "${me.name} 将群主转让给了 ${users[t]?.name ?: ""}")
        changed(g)
        Ok(null, "群主已转让")
    }
    on("PUT", "api/groups/{}/name") {
        val g = managed(p(0), me)
        val (name, cleaned) = clean(s("name"))
        if (name.isBlank()) fail(400, "群名称不能为空")
        g.name = name
        system(g, "${me.name} 修改群名为“$name”")
        changed(g)
        Ok(null, if (cleaned) "群名称包含敏感词，已自动处理" else "群名称已修改")
    }
    on("PUT", "api/groups/{}/announcement") {
        val g = managed(p(0), me)
        val (text, cleaned) = clean(s("announcement"))
        g.announcement = text
        changed(g)
        Ok(null, if (cleaned) "群公告包含敏感词，已自动处理" else "群公告已更新")
    }
    on("PUT", "api/groups/{}/avatar") { val g = managed(p(0), me); g.avatar = s("avatar"); changed(g); Ok(null, "群头像已更新") }
    on("PUT", "api/groups/{}/verify_join") { val g = managed(p(0), me); g.verifyJoin = b("is_verify_join") == true; changed(g); Unit }
    on("PUT", "api/groups/{}/admins") {
        val g = owned(p(0), me); val t = s("target_id")
        if (g.members[t] != "member") fail(400, "该用户不是普通群成员")
        g.members[t] = "admin"; changed(g)
        Ok(null, "已设为管理员")
    }
    on("PUT", "api/groups/{}/admins/remove") {
        val g = owned(p(0), me); val t = s("target_id")
        if (g.members[t] != "admin") fail(400, "该用户不是管理员")
        g.members[t] = "member"; changed(g)
        Ok(null, "已取消管理员")
    }
    on("DELETE", "api/groups/{}/dissolve") {
        val g = owned(p(0), me)
        changed(g)
        groups.remove(g.id)
        Ok(null, "群聊已解散")
    }
    on("DELETE", "api/groups/{}/members/{}") {
        val g = managed(p(0), me); val t = p(1)
        val role = g.members[t] ?: fail(404, "该用户不在群中")
        if (t == me.id || role == "owner" || (role == "admin" && g.ownerId != me.id)) fail(403, "无权移除该成员")
        system(g, "${users[t]?.name ?: ""} 被移出了群聊")
        removeMember(g, t)
        Ok(null, "已移出群聊")
    }
    on("POST", "api/groups/{}/members") {
        val g = myGroup(p(0), me); val t = user(s("target_id"))
        if (t.id in g.members) fail(400, "对方已在群中")
        if (t.set("require_group_verification")) {
            groupInvites += GroupInvite(newId("gi"), g.id, me.id, t.id, s("message"))
            push(t.id, "group_update", mapOf("group_id" to g.id))
            return@on Ok(null, "已发送邀请，等待对方确认")
        }
        Ok(null, bringIn(g, t, me, s("message")))
    }

    // invitations to me
    on("GET", "api/group_invitations") {
        groupInvites.filter { it.invitee == me.id && !it.hidden }.sortedByDescending { it.time }.map { v ->
            if (v.status == "pending" && groups[v.groupId] == null) v.status = "expired"
            val g = groups[v.groupId]; val i = users[v.inviter]
            mapOf("id" to v.id, "group_id" to v.groupId, "group_name" to (g?.name ?: ""), "group_avatar" to (g?.avatar ?: ""),
                "inviter_id" to v.inviter, "inviter_name" to (i?.name ?: ""), "inviter_avatar" to (i?.avatar ?: ""),
                "message" to v.message, "status" to v.status, "request_time" to fmt(v.time), "is_read" to v.isRead)
        }
    }
    on("POST", "api/group_invitations/accept") {
        val v = groupInvites.firstOrNull { it.id == s("request_id") && it.invitee == me.id } ?: fail(404, "邀请不存在")
        if (v.status != "pending") fail(400, "该邀请已处理")
        v.isRead = true
        val g = groups[v.groupId] ?: run { v.status = "expired"; fail(400, "群聊已解散") }
        val inviter = users[v.inviter]?.takeIf { it.id in g.members } ?: run { v.status = "expired"; fail(400, "邀请已失效") }
        val msg = if (me.id in g.members) "已加入群聊" else bringIn(g, me, inviter, v.message)
        v.status = if (me.id in g.members) "accepted" else "waiting_review"
        Ok(null, msg)
    }
    on("POST", "api/group_invitations/reject") {
        val v = groupInvites.firstOrNull { it.id == s("request_id") && it.invitee == me.id } ?: fail(404, "邀请不存在")
        if (v.status != "pending") fail(400, "该邀请已处理")
        v.status = "rejected"; v.isRead = true
        Ok(null, "已拒绝")
    }
    on("DELETE", "api/group_invitations") {
        (groupInvites.firstOrNull { it.id == q("invitation_id") && it.invitee == me.id } ?: fail(404, "邀请不存在")).hidden = true
        Ok(null, "已删除")
    }

    // join requests
    on("GET", "api/group_join_requests") {
        joinRequests.filter { r -> me.id !in r.hiddenFor && (r.applicant == me.id || groups[r.groupId]?.canManage(me.id) == true) }
            .sortedByDescending { it.time }.map { joinDto(it, me) }
    }
    on("GET", "api/groups/{}/join_requests") {
        val g = managed(p(0), me)
        joinRequests.filter { it.groupId == g.id && me.id !in it.hiddenFor }.sortedByDescending { it.time }.map { joinDto(it, me) }
    }
    on("POST", "api/group_join_requests/{}/approve") { review(p(0), me, true) }
    on("POST", "api/group_join_requests/{}/reject") { review(p(0), me, false) }
    on("DELETE", "api/group_join_requests/{}") {
        (joinRequests.firstOrNull { it.id == p(0) } ?: fail(404, "申请不存在")).hiddenFor += me.id
        Ok(null, "已删除")
    }
    on("PUT", "api/group_join_requests/{}/read") {
        (joinRequests.firstOrNull { it.id == p(0) } ?: fail(404, "申请不存在")).readBy += me.id
        Unit
    }
}
