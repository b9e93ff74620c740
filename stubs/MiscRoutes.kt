// Stand-in for the app's server, written for tests and local runs: posts, uploads and the OSS presign (files kept in
// memory and served back without auth), membership and orders, invitations and the QR image, customer service,
// nearby, version check, agreements, website config and the admin endpoints (notes/api.md §2.10–2.16).
package stubserver

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

private const val DAY = 24L * 3600 * 1000

/** Keeps an uploaded file and returns its public URL on this server. */
internal fun ChatServer.store(p: Part): String {
    val ext = p.filename?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 }?.let { ".$it" } ?: ""
    val key = newId("f") + ext
    uploads[key] = Upload(p.contentType, p.bytes)
    return url("uploads/$key")
}

private fun <T> List<T>.page(page: Int?, size: Int?): List<T> {
    val s = (size ?: 20).coerceAtLeast(1)
    return drop(((page ?: 1).coerceAtLeast(1) - 1) * s).take(s)
}

private fun ChatServer.postDto(p: Post, me: User): Map<String, Any> {
    val u = users[p.userId]
    return linkedMapOf("id" to p.id, "user_id" to p.userId, "user_name" to (u?.name ?: ""), "user_avatar" to (u?.avatar ?: ""),
        "user_gender" to (u?.gender ?: ""), "user_age" to (u?.age ?: 0), "content" to p.content, "images" to p.images,
        "location" to p.location, "publish_time" to fmt(p.time), "likes" to p.likes.size,
        "comments" to comments.count { it.postId == p.id }, "shares" to p.shares, "is_liked" to (me.id in p.likes))
}

private fun ChatServer.commentDto(c: Comment): Map<String, Any> {
    val u = users[c.userId]
    return mapOf("id" to c.id, "post_id" to c.postId, "user_id" to c.userId, "user_name" to (u?.name ?: ""),
        "user_avatar" to (u?.avatar ?: ""), "user_gender" to (u?.gender ?: ""), "user_age" to (u?.age ?: 0),
        "user_region" to (u?.region ?: ""), "content" to c.content, "publish_time" to fmt(c.time))
}

private fun ChatServer.livePost(id: String) = posts.firstOrNull { it.id == id && !it.deleted } ?: fail(404, "动态不存在或已删除")

private fun ChatServer.membership(u: User) = mapOf("is_member" to u.isMember, "member_expire" to fmt(u.memberExpire),
    "invite_reward_member" to false, "paid_member_expire" to fmt(u.paidMemberExpire))

/** The order is paid: its plan is added to the user's membership. */
internal fun ChatServer.payOrder(o: Order) {
    if (o.status == "paid") return
    o.status = "paid"
    val u = users[o.userId] ?: return
    u.memberExpire = maxOf(u.memberExpire, now()) + (if (o.plan == "yearly") 365 else 30) * DAY
    u.paidMemberExpire = u.memberExpire
    log("order ${o.id} paid: ${u.id} is a member until ${fmt(u.memberExpire)}")
}

internal fun ChatServer.csDto(m: CsMsg) = mapOf("id" to m.id, "chat_id" to "cs_${m.userId}", "sender" to m.sender, "content" to m.content, "send_time" to fmt(m.time))

/** The invite link: opens the app's registration (MainActivity's chatapp://register filter) with the inviter filled. */
private fun inviteLink(inviterId: String) = "chatapp://register?inviter_id=$inviterId"

private fun Call.staff(): User = me.also { if (!it.staff) fail(403, "无权限") }

private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(a))
}

private fun png(text: String, size: Int): ByteArray {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m.get(x, y)) 0x000000 else 0xFFFFFF)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private fun bytes(contentType: String, data: ByteArray) =
    Raw(MockResponse().setResponseCode(200).setHeader("Content-Type", contentType).setBody(Buffer().write(data)))

internal fun ChatServer.miscRoutes() {
    // files
    on("GET", "uploads/{}", auth = false) { uploads[p(0)]?.let { bytes(it.contentType, it.bytes) } ?: fail(404, "文件不存在") }
    on("PUT", "oss/{}", auth = false) {
        uploads[p(0)] = Upload(req.getHeader("Content-Type") ?: "application/octet-stream", bytes)
        Raw(MockResponse().setResponseCode(200))
    }
    on("POST", "api/upload/avatar") { mapOf("url" to store(file())) }
    on("POST", "api/posts/upload_image") { mapOf("url" to store(file())) }
    on("POST", "api/messages/upload_image") { mapOf("url" to store(file())) }
    on("POST", "api/messages/upload_video") { mapOf("url" to store(file())) }
    on("POST", "api/messages/upload_voice") { mapOf("url" to store(file("duration"))) }
    on("POST", "api/messages/oss_presign") {
        val ext = s("ext").ifBlank { ".mp4" }.let { if (it.startsWith(".")) it else ".$it" }
        val key = newId("oss") + ext
        val ct = when (ext.lowercase()) { ".mp4" -> "video/mp4"; ".jpg", ".jpeg" -> "image/jpeg"; ".png" -> "image/png"; else -> if (s("type") == "video") "video/mp4" else "application/octet-stream" }
        mapOf("upload_url" to url("oss/$key"), "public_url" to url("uploads/$key"), "object_key" to key, "content_type" to ct)
    }

    // posts
    on("GET", "api/posts") {
        val all = posts.filter { !it.deleted && users[it.userId]?.deleted == false }.sortedByDescending { it.time }
        mapOf("list" to all.page(q("page").toIntOrNull(), q("size").toIntOrNull()).map { postDto(it, me) }, "total" to all.size,
            "page" to (q("page").toIntOrNull() ?: 1), "size" to (q("size").toIntOrNull() ?: 20))
    }
    on("GET", "api/posts/mine") {
        val all = posts.filter { !it.deleted && it.userId == me.id }.sortedByDescending { it.time }
        mapOf("list" to all.page(q("page").toIntOrNull(), q("size").toIntOrNull()).map { postDto(it, me) }, "total" to all.size,
            "page" to (q("page").toIntOrNull() ?: 1), "size" to (q("size").toIntOrNull() ?: 20))
    }
    on("POST", "api/posts") {
        val (text, cleaned) = clean(s("content"))
        if (text.isBlank() && list("images").isEmpty()) fail(400, "内容不能为空")
        val p = Post(newId("p"), me.id, text, list("images"), s("location"))
        posts += p
        Ok(postDto(p, me), if (cleaned) "内容包含敏感词，已自动处理" else "发布成功")
    }
    on("GET", "api/posts/{}") {
        val p = livePost(p(0))
        postDto(p, me) + ("comment_list" to comments.filter { it.postId == p.id }.map { commentDto(it) })
    }
    on("POST", "api/posts/{}/like") {
        val p = livePost(p(0))
        if (!p.likes.remove(me.id)) p.likes += me.id
        mapOf("is_liked" to (me.id in p.likes), "likes" to p.likes.size)
    }
    on("POST", "api/posts/{}/share") { livePost(p(0)).shares++; Unit }
    on("GET", "api/posts/{}/comments") {
        val p = livePost(p(0))
        mapOf("list" to comments.filter { it.postId == p.id }.page(q("page").toIntOrNull(), q("page_size").toIntOrNull()).map { commentDto(it) })
    }
    on("POST", "api/posts/{}/comments") {
        val p = livePost(p(0))
        val (text, cleaned) = clean(s("content"))
        if (text.isBlank()) fail(400, "评论内容不能为空")
        val c = Comment(newId("pc"), p.id, me.id, text)
        comments += c
        Ok(commentDto(c), if (cleaned) "评论包含敏感词，已自动处理" else "评论成功")
    }
    on("DELETE", "api/posts/{}") {
        val p = livePost(p(0))
        if (p.userId != me.id) fail(403, "只能删除自己的动态")
        p.deleted = true
        Ok(null, "已删除")
    }
    on("DELETE", "api/comments/{}") {
        val c = comments.firstOrNull { it.id == p(0) } ?: fail(404, "评论不存在")
        if (c.userId != me.id && posts.firstOrNull { it.id == c.postId }?.userId != me.id) fail(403, "只能删除自己的评论")
        comments.remove(c)
        Ok(null, "已删除")
    }
    on("GET", "api/comments/mine") {
        val all = comments.filter { it.userId == me.id }.sortedByDescending { it.time }
        mapOf("list" to all.page(q("page").toIntOrNull(), q("size").toIntOrNull()).map { c ->
            val p = posts.firstOrNull { it.id == c.postId }
            mapOf("id" to c.id, "post_id" to c.postId, "content" to c.content, "publish_time" to fmt(c.time),
                "post_content" to (p?.content ?: ""), "post_exists" to (p != null && !p.deleted))
        }, "total" to all.size)
    }

    // membership and payment (orders stay unpaid until the billing service reports them paid: ChatServer.markOrderPaid)
    on("GET", "api/membership") { membership(me) }
    on("POST", "api/membership/open") {
        if (!me.isMember) fail(402, "开通会员需先完成支付")
        membership(me)
    }
    on("POST", "api/payment/create_order") {
        val plan = s("plan")
        if (plan != "monthly" && plan != "yearly") fail(400, "无效的会员套餐")
        if (plan == "monthly" && !monthlyVipVisible) fail(400, "该套餐暂不可用")
        val method = s("payment_method").ifBlank { "alipay" }
        val o = Order(newId("o"), me.id, plan, method, if (plan == "yearly") 298.0 else 30.0)
        orders[o.id] = o
        val name = if (plan == "yearly") "年度会员" else "月度会员"
        mapOf("order_id" to o.id, "amount" to o.amount, "plan" to plan, "plan_name" to name, "payment_method" to method,
            "status" to o.status, "pay_order_str" to if (method == "alipay") "out_trade_no=${o.id}&total_amount=${o.amount}&subject=$name" else "",
            "code_url" to if (method == "wechat_native") url("pay/${o.id}") else "", "created_at" to fmt(o.time))
    }
    on("GET", "pay/{}", auth = false) { val o = orders[p(0)] ?: fail(404, "订单不存在"); mapOf("order_id" to o.id, "status" to o.status) }
    on("POST", "api/payment/pay_result") {
        val o = orders[s("order_id")]?.takeIf { it.userId == me.id } ?: fail(404, "订单不存在")
        if (o.status != "paid") fail(402, if (b("success") == false) "支付未完成" else "订单未支付")
        mapOf("success" to true, "order_id" to o.id, "message" to "支付成功")
    }
    on("GET", "api/payment/config") {
        mapOf("alipay_enabled" to "true", "wechat_native_enabled" to "true", "alipay_app_id" to "", "wechat_native_app_id" to "")
    }

    // invitations
    on("GET", "api/invite/stats") {
        val invited = users.values.filter { it.inviterId == me.id && !it.deleted }
        mapOf("invite_code" to me.id, "invite_link" to inviteLink(me.id), "total_invited" to invited.size,
            "paid_member_count" to invited.count { u -> orders.values.any { it.userId == u.id && it.status == "paid" } },
            "invite_reward_on" to false)
    }
    on("GET", "api/invite/qrcode") {
        bytes("image/png", png(inviteLink(me.id), (q("size").toIntOrNull() ?: 512).coerceIn(64, 2048)))
    }

    // customer service (staff replies come from ChatServer.staffReply)
    on("GET", "api/customer_service/messages") { mapOf("chat_id" to "cs_${me.id}", "messages" to csMessages.filter { it.userId == me.id }.map { csDto(it) }) }
    on("POST", "api/customer_service/messages") {
        if (s("content").isBlank()) fail(400, "消息内容不能为空")
        val m = CsMsg(newId("cs"), me.id, "user", s("content"))
        csMessages += m
        users.values.filter { it.staff }.forEach { push(it.id, "service_message", csDto(m), me.id) }
        csDto(m)
    }
    on("GET", "api/customer_service/unread_count") {
        val n = csMessages.count { it.userId == me.id && it.sender != "user" } - (csReadAt[me.id] ?: 0).toInt()
        mapOf("unread_count" to n, "count" to n)
    }
    on("PUT", "api/customer_service/read") { csReadAt[me.id] = csMessages.count { it.userId == me.id && it.sender != "user" }.toLong(); Unit }
    on("GET", "api/admin/status") {
        val staff = users.values.filter { it.staff && !it.deleted }
        val on = staff.firstOrNull { online(it) }
        val s = on ?: staff.firstOrNull()
        mapOf("is_online" to (on != null), "admin_name" to (s?.name ?: "客服"), "admin_id" to (s?.id?.toLongOrNull() ?: 0))
    }

    // nearby
    on("GET", "api/nearby") {
        val lat = q("lat").toDoubleOrNull() ?: 0.0; val lng = q("lng").toDoubleOrNull() ?: 0.0
        if (lat != 0.0 || lng != 0.0) { me.lat = lat; me.lng = lng }
        val myLat = me.lat ?: return@on emptyList<Any>(); val myLng = me.lng!!
        val gender = q("gender"); val min = q("min_age").toIntOrNull() ?: 0; val max = q("max_age").toIntOrNull() ?: 0
        users.values.filter { u ->
            u != me && !u.deleted && u.lat != null && u.set("add_by_nearby") && u.id !in me.blocked && me.id !in u.blocked &&
                (gender.isBlank() || gender == "全部" || u.gender == gender) && (min <= 0 || u.age >= min) && (max <= 0 || u.age <= max)
        }.map { it to distance(myLat, myLng, it.lat!!, it.lng!!) }.sortedBy { it.second }.map { (u, d) ->
            mapOf("id" to u.id, "name" to u.name, "avatar" to u.avatar, "signature" to u.signature, "age" to u.age, "gender" to u.gender,
                "status" to status(u, me), "distance" to if (d < 1000) "${d.toInt()}m" else "%.1fkm".format(d / 1000),
                "last_active" to fmt(maxOf(u.lastSeen, u.createdAt)), "is_virtual" to false)
        }
    }
    on("GET", "api/nearby/share_status") { mapOf("has_shared" to (me.nearbyShares > 0), "share_count" to me.nearbyShares, "last_share_time" to fmt(me.lastShare)) }
    on("POST", "api/nearby/share") {
        me.nearbyShares++; me.lastShare = now()
        mapOf("has_shared" to true, "share_count" to me.nearbyShares, "last_share_time" to fmt(me.lastShare))
    }

    // config
    on("GET", "api/client/check_version", auth = false) {
        mapOf("has_update" to (latestVersionCode > (q("version_code").toIntOrNull() ?: 0)), "version_name" to latestVersionName,
            "version_code" to latestVersionCode, "update_log" to "", "is_force" to forceUpdate, "download_url" to "")
    }
    on("GET", "api/agreements/{}", auth = false) {
        val (title, content) = agreements[p(0)] ?: fail(404, "协议不存在")
        mapOf("key" to p(0), "title" to title, "content" to content)
    }
    on("GET", "api/website/config", auth = false) { mapOf("member_only_chat" to memberOnlyChat, "monthly_vip_visible" to monthlyVipVisible) }

    // admin (users made staff by ChatServer.makeStaff)
    on("GET", "api/admin/users") {
        staff()
        val all = users.values.filter { !it.deleted }
        mapOf("list" to all.page(q("page").toIntOrNull(), q("size").toIntOrNull()).map { u ->
            mapOf("id" to u.id, "name" to u.name, "phone" to u.phone, "email" to u.email, "status" to status(u, null), "gender" to u.gender,
                "is_member" to u.isMember, "member_expire" to fmt(u.memberExpire), "is_muted" to u.muted, "mute_expire" to u.muteExpire,
                "created_at" to fmt(u.createdAt))
        }, "total" to all.size, "page" to (q("page").toIntOrNull() ?: 1), "size" to (q("size").toIntOrNull() ?: 20))
    }
    on("GET", "api/admin/groups") {
        staff()
        groups.values.map { mapOf("id" to it.id, "name" to it.name, "owner_id" to it.ownerId, "announcement" to it.announcement,
            "member_count" to it.members.size, "created_at" to fmt(it.createdAt)) }
    }
    on("GET", "api/admin/chats") {
        staff()
        chats.values.map { c ->
            val last = c.messages.lastOrNull()
            mapOf("id" to c.id, "user_id" to c.a, "target_id" to c.b, "target_name" to (users[c.b]?.name ?: ""),
                "last_message" to (last?.let(::preview) ?: ""), "last_time" to fmt(last?.time ?: 0), "unread_count" to c.side(c.b).unread)
        }
    }
    on("GET", "api/admin/messages") {
        staff()
        val c = chats[q("chat_id")] ?: fail(404, "会话不存在")
        c.messages.map { mapOf("id" to it.id, "content" to it.content, "sender_id" to it.senderId, "sender_name" to (users[it.senderId]?.name ?: ""),
            "send_time" to fmt(it.time), "is_self" to (it.senderId == c.a)) }
    }
    on("PUT", "api/admin/member") {
        staff()
        val u = user(s("user_id"))
        u.memberExpire = if (b("is_member") == true) parseTime(s("member_expire")).takeIf { it > now() } ?: (now() + 30 * DAY) else 0
        Ok(null, "已设置")
    }
    on("PUT", "api/admin/mute") {
        staff()
        val u = user(s("user_id"))
        u.muted = b("is_muted") == true; u.muteExpire = if (u.muted) s("mute_expire") else ""
        Ok(null, "已设置")
    }
}
