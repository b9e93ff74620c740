// Stand-in for the app's server, written for tests and local runs (the real one can't be had).
// One in-memory server on 127.0.0.1 built on okhttp's MockWebServer: the HTTP API of network/ApiService.kt with the
// {"code","message","data","error"} envelope, and the WebSocket at /ws/connect (notes/api.md §3).
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A failure answered as HTTP [status] with {"code","error","message"} (+ [extra] keys). */
class Fail(val status: Int, msg: String, val extra: Map<String, Any?> = emptyMap()) : RuntimeException(msg)

fun fail(status: Int, msg: String): Nothing = throw Fail(status, msg)

/** A success whose envelope message callers read (e.g. "已添加为好友"). */
class Ok(val data: Any?, val message: String = "success")

/** A reply that is not the JSON envelope (raw bytes). */
class Raw(val response: MockResponse)

class Part(val name: String, val filename: String?, val contentType: String, val bytes: ByteArray)

/** One request as a handler sees it. */
class Call(private val server: ChatServer, val req: RecordedRequest, val segs: List<String>, val query: Map<String, String>) {
    val method: String = req.method ?: "GET"
    val bytes: ByteArray = req.body.readByteArray()
    val params = ArrayList<String>()
    val contentType = req.getHeader("Content-Type").orEmpty()
    val body: JsonObject by lazy {
        if (contentType.startsWith("multipart")) JsonObject()
        else runCatching { JsonParser.parseString(String(bytes)).asJsonObject }.getOrElse { JsonObject() }
    }
    val me: User by lazy { server.userOfToken(server.tokenOf(req)) ?: fail(401, "登录已过期，请重新登录") }

    /** Path parameter [i] (the {} segments in order). */
    fun p(i: Int) = params[i]
    fun q(key: String) = query[key] ?: ""
    private fun el(key: String): JsonElement? =
        (body.get(key) ?: body.get(camel(key)))?.takeUnless { it.isJsonNull } ?: parts.firstOrNull { it.name == key && it.filename == null }
            ?.let { com.google.gson.JsonPrimitive(String(it.bytes)) }
    fun s(key: String): String = el(key)?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
    fun b(key: String): Boolean? = el(key)?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) it.asBoolean else it.asString == "true" }
    fun i(key: String): Int? = el(key)?.let { runCatching { it.asDouble.toInt() }.getOrNull() }
    fun list(key: String): List<String> = el(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
    fun qBool(key: String) = q(key) == "true" || q(key) == "1"

    val parts: List<Part> by lazy {
        val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: return@lazy emptyList()
        val out = ArrayList<Part>()
        MultipartReader(Buffer().write(bytes), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: ""
                val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                out += Part(name, file, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
            }
        }
        out
    }

    /** The uploaded file: the first part with a file name, else the first part not named [except]. */
    fun file(vararg except: String): Part =
        parts.firstOrNull { it.filename != null } ?: parts.firstOrNull { it.name !in except } ?: fail(400, "未收到文件")

    private fun camel(k: String) = Regex("_([a-z])").replace(k) { it.groupValues[1].uppercase() }
}

private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: Call.() -> Any?)

class ChatServer(private val port: Int = 0) {
    private val mws = MockWebServer()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val routes = ArrayList<Route>()
    private var seq = 0L

    /** Ends in "/", e.g. http://127.0.0.1:40123/ */
    lateinit var baseUrl: String
        private set

    // ── state (read it under synchronized(server) from tests) ──
    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, String>() // token → user id
    val smsCodes = HashMap<String, String>() // phone → code
    val chats = LinkedHashMap<String, Chat>()
    val groups = LinkedHashMap<String, Group>()
    val friendRequests = ArrayList<FriendReq>()
    val groupInvites = ArrayList<GroupInvite>()
    val joinRequests = ArrayList<JoinReq>()
    val posts = ArrayList<Post>()
    val comments = ArrayList<Comment>()
    val orders = LinkedHashMap<String, Order>()
    val csMessages = ArrayList<CsMsg>()
    val csReadAt = HashMap<String, Long>() // user id → seq of the last staff message read
    val recallEvents = ArrayList<RecallEvent>()
    val uploads = HashMap<String, Upload>()
    val sockets = HashMap<String, MutableSet<WebSocket>>()

    // ── site settings a test may change ──
    @Volatile var memberOnlyChat = false
    @Volatile var monthlyVipVisible = true
    @Volatile var latestVersionCode = 0
    @Volatile var latestVersionName = ""
    @Volatile var forceUpdate = false
    val sensitiveWords = LinkedHashSet<String>()
    val agreements = linkedMapOf(
        "user_agreement" to ("用户协议" to "一、总则\n使用本服务即表示您同意本协议。\n\n二、账号\n请妥善保管您的账号和密码。\n\n三、行为规范\n不得发布违法违规内容。"),
        "privacy_policy" to ("隐私政策" to "一、信息收集\n我们收集您提供的手机号、昵称和头像。\n\n二、信息使用\n仅用于提供聊天服务。\n\n三、信息保护\n我们不会向第三方出售您的信息。")
    )

    init {
        userRoutes(); chatRoutes(); groupRoutes(); miscRoutes()
    }

    fun start(): ChatServer {
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                while (mws.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep no history
                return handle(request)
            }
        }
        mws.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${mws.port}/"
        log("listening on $baseUrl")
        return this
    }

    fun shutdown() {
        synchronized(this) { sockets.values.flatten().forEach { it.close(1001, "server shutdown") }; sockets.clear() }
        mws.shutdown()
    }

    // ── test hooks ──
    fun lastSmsCode(phone: String): String? = synchronized(this) { smsCodes[phone] }

    /** Creates a user directly (e.g. a second party for a test); returns the id. */
    fun addUser(name: String, phone: String, password: String): String = synchronized(this) { newUser(name, phone, password).id }

    fun userIdByPhone(phone: String): String? = synchronized(this) { users.values.firstOrNull { it.phone == phone && !it.deleted }?.id }

    /** A token for [userId], as login would give (for a second party driven by a test). */
    fun tokenFor(userId: String): String = synchronized(this) { issueToken(users.getValue(userId)) }

    /** Invalidates every token of [userId] (the next call or heartbeat gets 401). */
    fun revokeTokens(userId: String) = synchronized(this) { tokens.values.removeAll { it == userId } }

    fun makeStaff(userId: String, staff: Boolean = true) = synchronized(this) { users.getValue(userId).staff = staff }

    /** The billing service reports [orderId] paid: the order's plan is granted. */
    fun markOrderPaid(orderId: String) = synchronized(this) { payOrder(orders[orderId] ?: error("no order $orderId")) }

    /** Makes two users friends with their chat open, as an accepted request would. */
    fun makeFriends(a: String, b: String) = synchronized(this) { befriend(users.getValue(a), users.getValue(b)) }

    /** [from] sends [text] to [to] in their private chat (stored and pushed as if sent from the app); returns the message id. */
    fun sendText(from: String, to: String, text: String): String = synchronized(this) {
        @Suppress("UNCHECKED_CAST")
        (post(users.getValue(from), pairChat(from, to).id, false, null, text, "text").data as Map<String, Any>)["id"] as String
    }

    /** [from] sends [text] to group [groupId]; returns the message id. */
    fun sendGroupText(from: String, groupId: String, text: String): String = synchronized(this) {
        @Suppress("UNCHECKED_CAST")
        (post(users.getValue(from), groupId, true, null, text, "text").data as Map<String, Any>)["id"] as String
    }

    /**
     * A slow network for one call: requests [method] [path] wait, before they are handled, until the returned latch is
     * counted down (at most 30 s).
     */
    fun hold(method: String, path: String): CountDownLatch = CountDownLatch(1).also { held = Triple(method, path, it) }

    @Volatile private var held: Triple<String, String, CountDownLatch>? = null

    /** Staff answers [userId] in customer service. */
    fun staffReply(userId: String, text: String) = synchronized(this) {
        val m = CsMsg(newId("cs"), userId, "admin", text)
        csMessages += m
        push(userId, "service_message", csDto(m))
    }

    // ── plumbing ──
    internal fun on(method: String, path: String, auth: Boolean = true, handler: Call.() -> Any?) {
        routes += Route(method, path.split("/"), auth, handler)
    }

    internal fun log(s: String) = println("[stub-server] $s")

    internal fun newId(prefix: String = ""): String = synchronized(this) { "$prefix${++seq + 1000}" }

    internal fun nextSeq(): Long = ++seq

    internal fun now() = System.currentTimeMillis()

    internal fun code6() = (100000 + random.nextInt(900000)).toString()

    internal fun tokenOf(req: RecordedRequest): String {
        val h = req.getHeader("Authorization") ?: req.getHeader("token") ?: return ""
        return h.removePrefix("Bearer ").trim()
    }

    internal fun userOfToken(token: String): User? = tokens[token]?.let { users[it] }?.takeUnless { it.deleted }

    internal fun issueToken(u: User): String {
        val t = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[t] = u.id
        return t
    }

    internal fun newUser(name: String, phone: String, password: String): User {
        var id: String
        do id = (10_000_000 + random.nextInt(90_000_000)).toString() while (users.containsKey(id))
        return User(id, phone, name, password).also { users[id] = it }
    }

    internal fun user(id: String): User = users[id]?.takeUnless { it.deleted } ?: fail(404, "用户不存在")

    internal fun url(path: String) = baseUrl + path

    internal fun online(u: User) = sockets[u.id].orEmpty().isNotEmpty() || now() - u.lastSeen < 90_000

    /** Presence as [viewer] may see it. */
    internal fun status(u: User, viewer: User?) = if (online(u) && (viewer == u || u.set("online_visible"))) "在线" else "离线"

    internal fun clean(text: String): Pair<String, Boolean> {
        var out = text
        sensitiveWords.forEach { w -> if (w.isNotEmpty()) out = out.replace(w, "*".repeat(w.length)) }
        return out to (out != text)
    }

    private fun json(status: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    internal fun toJson(any: Any?): String = gson.toJson(any)

    private fun handle(req: RecordedRequest): MockResponse {
        val raw = req.path ?: "/"
        val path = raw.substringBefore('?')
        val segs = path.split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = raw.substringAfter('?', "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = it.substringBefore('=') to it.substringAfter('=', "")
            URLDecoder.decode(k.replace("+", "%2B"), "UTF-8") to URLDecoder.decode(v.replace("+", "%2B"), "UTF-8")
        }
        if (segs == listOf("ws", "connect")) return wsUpgrade(query)
        val call = Call(this, req, segs, query)
        held?.let { (m, p, latch) -> if (m == call.method && p == segs.joinToString("/")) latch.await(30, TimeUnit.SECONDS) }
        val route = routes.filter { r -> r.method == call.method && r.parts.size == segs.size && r.parts.indices.all { r.parts[it] == "{}" || r.parts[it] == segs[it] } }
            .minByOrNull { r -> r.parts.count { it == "{}" } }
            ?: return json(404, mapOf("code" to 404, "error" to "接口不存在", "message" to "接口不存在"))
        route.parts.forEachIndexed { i, p -> if (p == "{}") call.params += segs[i] }
        return try {
            val result = synchronized(this) {
                if (route.auth) call.me.lastSeen = now()
                route.handler(call)
            }
            when (result) {
                is Raw -> result.response
                is Ok -> json(200, mapOf("code" to 200, "message" to result.message, "data" to result.data))
                is Unit, null -> json(200, mapOf("code" to 200, "message" to "success"))
                else -> json(200, mapOf("code" to 200, "message" to "success", "data" to result))
            }
        } catch (f: Fail) {
            json(f.status, mapOf("code" to f.status, "error" to f.message, "message" to f.message) + f.extra)
        } catch (e: Exception) {
            log("error on ${call.method} $raw: $e")
            json(500, mapOf("code" to 500, "error" to "服务器错误", "message" to "服务器错误: $e"))
        }
    }

    // ── WebSocket ──
    private fun wsUpgrade(query: Map<String, String>): MockResponse {
        val userId = query["user_id"].orEmpty()
        val ok = synchronized(this) { userOfToken(query["token"].orEmpty())?.id == userId }
        if (!ok) return json(401, mapOf("code" to 401, "error" to "token无效", "message" to "token无效"))
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@ChatServer) {
                    val first = sockets[userId].isNullOrEmpty()
                    sockets.getOrPut(userId) { LinkedHashSet() } += webSocket
                    users[userId]?.let { u -> u.lastSeen = now(); if (first) pushPresence(u) }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val type = runCatching { JsonParser.parseString(text).asJsonObject.get("type")?.asString }.getOrNull()
                if (type == "heartbeat" || type == "ping") {
                    synchronized(this@ChatServer) { users[userId]?.lastSeen = now() }
                    webSocket.send(gson.toJson(mapOf("type" to "heartbeat_ack", "time" to now())))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) {
                synchronized(this@ChatServer) {
                    val set = sockets[userId] ?: return
                    if (set.remove(webSocket) && set.isEmpty()) users[userId]?.let { it.lastSeen = 0; pushPresence(it) }
                }
            }
        })
    }

    /** Sends {"type","data","time","from","to"} to every socket of [userId]. */
    internal fun push(userId: String, type: String, data: Any?, from: String = "") {
        val frame = gson.toJson(mapOf("type" to type, "data" to data, "time" to now(), "from" to from, "to" to userId))
        sockets[userId]?.forEach { it.send(frame) }
    }

    private fun pushPresence(u: User) {
        val status = status(u, null)
        u.friends.forEach { push(it, "online_status", mapOf("user_id" to u.id, "status" to status)) }
    }
}
