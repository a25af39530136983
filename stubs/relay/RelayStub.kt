/*
 * Stand-in for the app's relay server, which can't be had: a small working relay that follows
 * ../shared/RELAY-API.md, keeps its data in memory and is served by OkHttp's MockWebServer on a
 * loopback port. "Sent" codes and invite links go to its outbox (printed, and read with lastCode
 * and lastInvite). Transcribe is a plain stand-in: no speech recognition, it only reports the
 * size of the audio it was given.
 */
package relay

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RelayStub(
    val latestVersion: String = "1.0.0",
    val pageUrl: String = "https://brivano.example/download",
    val apkUrl: String = "https://brivano.example/download/brivano.apk",
) {
    private class Fail(val status: Int, msg: String) : Exception(msg)
    private class User(val id: String, val email: String?, val phone: String?, var name: String, val salt: ByteArray, val hash: ByteArray) {
        var disappear = 30
        var gesture = "double"
        var key: String? = null
        val devices = LinkedHashMap<String, String>()
        val friends = LinkedHashSet<String>()
    }
    private class Code(val user: User, val fresh: Boolean, var code: String = "", var expires: Long = 0)
    private class Invite(val from: String, val target: String, var expires: Long, var used: Boolean = false)
    private class Msg(val id: String, val from: String, val to: String, val ttl: Long, val created: Long, val nonce: String, val ciphertext: String) {
        var readAt: Long? = null
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val byTarget = HashMap<String, User>()
    private val codes = HashMap<String, Code>()
    private val invites = HashMap<String, Invite>()
    private val tokens = HashMap<String, String>()
    private val messages = LinkedHashMap<String, Msg>()
    // Open sockets -> (user id, token).
    private val sockets = LinkedHashMap<WebSocket, Pair<String, String>>()
    private val codeOutbox = HashMap<String, String>()
    private val inviteOutbox = HashMap<String, String>()
    private val reports = ArrayList<JSONObject>()
    private val server = MockWebServer()

    val crashReports: List<JSONObject> get() = synchronized(lock) { reports.toList() }

    fun lastCode(target: String): String? = synchronized(lock) { codeOutbox[norm(target)] }

    fun lastInvite(target: String): String? = synchronized(lock) { inviteOutbox[norm(target)] }

    /** Lets a test reach the expired paths: the pending code for [target] and invites sent to it expire now. */
    fun expire(target: String): Unit = synchronized(lock) {
        val t = norm(target)
        codes[t]?.expires = 0
        invites.values.filter { it.target == t }.forEach { it.expires = 0 }
    }

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        serverLog.level = Level.WARNING
        val host = InetAddress.getLoopbackAddress()
        server.start(host, 0)
        return HttpUrl.Builder().scheme("http").host(host.hostAddress).port(server.port).build().toString().trimEnd('/')
    }

    fun shutdown() {
        synchronized(lock) { sockets.keys.toList().also { sockets.clear() } }
            .forEach { runCatching { it.close(1001, "relay stopped") } }
        server.shutdown()
    }

    private fun handle(req: RecordedRequest): MockResponse = try {
        val path = req.requestUrl?.encodedPath.orEmpty()
        val auth = req.getHeader("Authorization")
        if (path == "/v1/ws") upgrade(auth) else {
            val text = req.body.readUtf8()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val (status, out) = synchronized(lock) { purge(); route("${req.method} $path", path, body, auth) }
            reply(status, out)
        }
    } catch (e: Fail) {
        reply(e.status, JSONObject().put("error", e.message))
    } catch (e: JSONException) {
        reply(400, JSONObject().put("error", "bad json: ${e.message}"))
    } catch (e: Exception) {
        reply(500, JSONObject().put("error", e.toString()))
    }

    private fun reply(status: Int, o: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    private fun route(call: String, path: String, b: JSONObject, auth: String?): Pair<Int, JSONObject> {
        when (call) {
            "POST /v1/auth/register" -> return register(b)
            "POST /v1/auth/register/verify" -> return 200 to verify(b, true)
            "POST /v1/auth/device/verify" -> return 200 to verify(b, false)
            "POST /v1/auth/login" -> return login(b)
            "POST /v1/auth/resend" -> {
                val t = norm(b.optString("target"))
                if (t !in codes) throw Fail(404, "no code pending for $t")
                return 200 to sendCode(t)
            }
            "POST /v1/crash-reports" -> {
                reports += b
                println("relay crash report: $b")
                return 202 to JSONObject()
            }
            "GET /v1/app/latest" -> return 200 to JSONObject().put("version", latestVersion)
                .put("page_url", pageUrl).put("apk_url", apkUrl)
        }
        val token = bearer(auth)
        val me = users.getValue(tokens[token] ?: throw Fail(401, "login expired"))
        when (call) {
            "POST /v1/auth/logout" -> {
                tokens.remove(token)
                sockets.filterValues { it.second == token }.keys.forEach { sockets.remove(it); it.close(1000, "logged out") }
                return 200 to JSONObject()
            }
            "GET /v1/me" -> return 200 to userJson(me)
            "PATCH /v1/me" -> return 200 to patchMe(me, b)
            "GET /v1/friends" -> return 200 to JSONObject().put("friends", JSONArray(me.friends.map { friendJson(users.getValue(it)) }))
            "POST /v1/invites" -> return 200 to invite(me, b)
            "POST /v1/invites/accept" -> return 200 to accept(me, b)
            "POST /v1/messages" -> return 200 to send(me, b)
            "GET /v1/messages" -> return 200 to JSONObject().put("messages", JSONArray(
                messages.values.filter { it.from == me.id || it.to == me.id }.sortedBy { it.created }.map(::envelope)))
            "POST /v1/transcribe" -> {
                val audio = try { Base64.getMimeDecoder().decode(b.optString("data")) } catch (e: IllegalArgumentException) { throw Fail(400, "data is not base64") }
                if (audio.isEmpty()) throw Fail(400, "no audio")
                return 200 to JSONObject().put("text", "语音 ${audio.size} 字节")
            }
        }
        val m = Regex("/v1/messages/([^/]+)(/read)?").matchEntire(path) ?: throw Fail(404, "no such call: $call")
        val id = m.groupValues[1]
        if (m.groupValues[2].isNotEmpty()) {
            if (!call.startsWith("POST ")) throw Fail(405, "POST only")
            val msg = messages[id] ?: throw Fail(404, "no such message")
            if (msg.to != me.id) throw Fail(403, "only the recipient reads")
            if (msg.readAt == null) {
                msg.readAt = System.currentTimeMillis()
                event(msg.from, "read", envelope(msg))
            }
            return 200 to envelope(msg)
        }
        if (!call.startsWith("DELETE ")) throw Fail(405, "DELETE only")
        val msg = messages[id] ?: return 200 to JSONObject() // already gone (deleted or burned)
        if (me.id != msg.from && me.id != msg.to) throw Fail(403, "not your message")
        messages.remove(id)
        event(if (me.id == msg.from) msg.to else msg.from, "deleted", JSONObject().put("id", id))
        return 200 to JSONObject()
    }

    private fun register(b: JSONObject): Pair<Int, JSONObject> {
        val name = b.str("display_name") ?: throw Fail(400, "display_name required")
        val email = b.str("email")?.let(::norm)
        val phone = if (email == null) b.str("phone")?.let(::norm) else null
        if (email != null && '@' !in email) throw Fail(400, "bad email")
        if (phone != null && !phone.all { it.isDigit() || it == '+' }) throw Fail(400, "bad phone")
        val target = email ?: phone ?: throw Fail(400, "email or phone required")
        val password = b.optString("password")
        if (password.length < 8) throw Fail(400, "password needs at least 8 characters")
        if (target in byTarget) throw Fail(409, "already registered")
        val salt = ByteArray(16).also(random::nextBytes)
        codes[target] = Code(User(UUID.randomUUID().toString(), email, phone, name, salt, hash(password, salt)), true)
        return 200 to sendCode(target)
    }

    private fun verify(b: JSONObject, fresh: Boolean): JSONObject {
        val target = norm(b.optString("target"))
        val c = codes[target]?.takeIf { it.fresh == fresh } ?: throw Fail(400, "no code pending for $target")
        if (System.currentTimeMillis() > c.expires) throw Fail(410, "code expired")
        if (b.optString("code").trim() != c.code) throw Fail(400, "wrong code")
        val device = b.str("device_id") ?: throw Fail(400, "device_id required")
        val key = b.str("identity_public_key") ?: throw Fail(400, "identity_public_key required")
        val u = c.user
        if (fresh && target in byTarget) throw Fail(409, "already registered")
        codes.remove(target)
        if (fresh) { users[u.id] = u; byTarget[target] = u }
        u.key = key
        u.devices[device] = key
        return session(u)
    }

    private fun login(b: JSONObject): Pair<Int, JSONObject> {
        val target = (b.str("email") ?: b.str("phone"))?.let(::norm) ?: throw Fail(400, "email or phone required")
        val u = byTarget[target]
        if (u == null || !MessageDigest.isEqual(hash(b.optString("password"), u.salt), u.hash)) throw Fail(401, "wrong account or password")
        val device = b.str("device_id") ?: throw Fail(400, "device_id required")
        if (device in u.devices) return 200 to session(u)
        codes[target] = Code(u, false)
        return 202 to sendCode(target)
    }

    private fun patchMe(me: User, b: JSONObject): JSONObject {
        val name = if (b.has("display_name")) b.str("display_name") ?: throw Fail(400, "display_name is blank") else me.name
        val ttl = if (b.has("disappear_seconds")) b.optInt("disappear_seconds", 0) else me.disappear
        val gesture = b.str("delete_gesture") ?: me.gesture
        if (ttl < 1) throw Fail(400, "disappear_seconds must be positive")
        if (gesture != "single" && gesture != "double") throw Fail(400, "delete_gesture is single or double")
        me.name = name; me.disappear = ttl; me.gesture = gesture
        return userJson(me)
    }

    private fun invite(me: User, b: JSONObject): JSONObject {
        val target = (b.str("email") ?: b.str("phone"))?.let(::norm) ?: throw Fail(400, "email or phone required")
        var code: String
        do code = (1..8).map { INVITE_CHARS[random.nextInt(INVITE_CHARS.length)] }.joinToString("") while (code in invites)
        invites[code] = Invite(me.id, target, System.currentTimeMillis() + INVITE_TTL_MS)
        val link = "brivano://invite/$code"
        inviteOutbox[target] = link
        println("relay outbox: invite $link -> $target")
        return JSONObject().put("code", code).put("link", link)
    }

    private fun accept(me: User, b: JSONObject): JSONObject {
        val inv = invites[b.optString("code").trim().uppercase()] ?: throw Fail(404, "no such invite")
        if (inv.used || System.currentTimeMillis() > inv.expires) throw Fail(410, "invite expired or used")
        if (inv.from == me.id) throw Fail(400, "that is your own invite")
        val from = users.getValue(inv.from)
        inv.used = true
        me.friends += from.id
        from.friends += me.id
        event(from.id, "friend", friendJson(me))
        return JSONObject().put("friend", friendJson(from))
    }

    private fun send(me: User, b: JSONObject): JSONObject {
        val id = b.optString("id")
        runCatching { UUID.fromString(id) }.getOrElse { throw Fail(400, "id must be a UUID") }
        messages[id]?.let { if (it.from == me.id) return envelope(it) else throw Fail(409, "id taken") }
        val to = b.optString("recipient_id")
        if (to !in me.friends) throw Fail(403, "not friends")
        val ttl = b.optLong("ttl", 0)
        if (ttl < 1) throw Fail(400, "ttl must be positive")
        val msg = Msg(id, me.id, to, ttl, System.currentTimeMillis(),
            b.str("nonce") ?: throw Fail(400, "nonce required"), b.str("ciphertext") ?: throw Fail(400, "ciphertext required"))
        messages[id] = msg
        event(to, "message", envelope(msg))
        return envelope(msg)
    }

    private fun upgrade(auth: String?): MockResponse {
        val token = bearer(auth)
        val uid = synchronized(lock) { tokens[token] } ?: throw Fail(401, "login expired")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) { sockets[webSocket] = uid to token }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { relayCall(uid, webSocket, JSONObject(text)) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                drop(webSocket); webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        })
    }

    private fun drop(ws: WebSocket) = synchronized(lock) { sockets.remove(ws); Unit }

    private fun relayCall(uid: String, ws: WebSocket, f: JSONObject): Unit = synchronized(lock) {
        if (f.optString("type") != "call") return@synchronized
        val to = f.optString("to")
        val callId = f.optString("call_id")
        val targets = if (to in users.getValue(uid).friends) sockets.filterValues { it.first == to }.keys else emptySet()
        if (targets.isEmpty()) {
            ws.send(JSONObject().put("type", "call").put("op", "unreachable").put("from", to).put("call_id", callId).toString())
        } else {
            val out = JSONObject().put("type", "call").put("op", f.optString("op")).put("from", uid)
                .put("call_id", callId).put("body", f.optString("body")).toString()
            targets.forEach { it.send(out) }
        }
    }

    private fun event(uid: String, kind: String, payload: JSONObject) {
        val text = JSONObject().put("kind", kind).put("payload", payload).toString()
        sockets.filterValues { it.first == uid }.keys.forEach { it.send(text) }
    }

    private fun purge() {
        val now = System.currentTimeMillis()
        messages.values.removeIf { m -> m.readAt.let { it != null && it + m.ttl * 1000 <= now } }
    }

    private fun sendCode(target: String): JSONObject {
        val c = codes.getValue(target)
        c.code = (1_000_000 + random.nextInt(1_000_000)).toString().substring(1)
        c.expires = System.currentTimeMillis() + CODE_TTL_S * 1000
        codeOutbox[target] = c.code
        println("relay outbox: code ${c.code} -> $target")
        return JSONObject().put("channel", if ('@' in target) "email" else "phone").put("target", target).put("expires_in", CODE_TTL_S)
    }

    private fun session(u: User): JSONObject {
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = u.id
        return JSONObject().put("token", token).put("user", userJson(u))
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("email", u.email ?: JSONObject.NULL)
        .put("phone", u.phone ?: JSONObject.NULL).put("display_name", u.name).put("disappear_seconds", u.disappear)
        .put("delete_gesture", u.gesture).put("identity_public_key", u.key ?: JSONObject.NULL)

    private fun friendJson(u: User) = JSONObject().put("id", u.id).put("display_name", u.name)
        .put("identity_public_key", u.key ?: JSONObject.NULL)
        .put("devices", JSONArray(u.devices.map { (d, k) -> JSONObject().put("device_id", d).put("public_key", k) }))

    private fun envelope(m: Msg) = JSONObject().put("id", m.id).put("sender_id", m.from).put("recipient_id", m.to)
        .put("ttl", m.ttl).put("created_at", Instant.ofEpochMilli(m.created).toString())
        .put("read_at", m.readAt?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
        .put("nonce", m.nonce).put("ciphertext", m.ciphertext)

    private fun bearer(auth: String?) =
        auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim() ?: throw Fail(401, "missing token")

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).trim().ifEmpty { null }

    private fun norm(target: String): String = target.trim().lowercase().let { t -> if ('@' in t) t else t.filterNot { it == ' ' || it == '-' } }

    companion object {
        private const val CODE_TTL_S = 600L
        private const val INVITE_TTL_MS = 7 * 24 * 3600 * 1000L
        private const val INVITE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        // Held so its level holds: MockWebServer logs every request at INFO otherwise.
        private val serverLog = Logger.getLogger(MockWebServer::class.java.name)
    }
}
