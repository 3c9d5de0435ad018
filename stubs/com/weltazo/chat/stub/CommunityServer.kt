/*
 * Serves each request by picking, from the Host header, a community built on first use from the
 * seed file, then reading the session cookie. A POST to /login makes a session token, other paths
 * outside /api/ give HTML pages or the login form, and API paths answer 401 without a session and
 * otherwise run under that community's lock. Messages, requests, sessions and presence live only
 * in memory until reset forgets the communities. ensureRunning starts at most one MockWebServer
 * per process on port 443 and returns null when something else already listens there.
 */
package com.weltazo.chat.stub

// Stand-in for the community site's web server, which is not here. Written from what
// WeltazoRepository sends and parses: one community per Host name, each seeded from stubs/seed.json
// (users and friendships) and kept in memory. okhttp's MockWebServer carries HTTPS on
// 127.0.0.1:443 with the certificate that build/android.py makes; this file holds only the site's
// rules. Run on its own with the README's command so that a second user can act with curl.

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.conscrypt.Conscrypt

const val SESSION_COOKIE = "weltazo_session"
private const val PRESENCE_WINDOW_MS = 90_000L
private const val REQUEST_LIFETIME_SECONDS = 60L
private val SITE_PAGES = setOf("/", "/conference", "/community", "/market", "/connections", "/lectures", "/files", "/calendar")

class User(val id: Int, val email: String, val password: String, val name: String, val photo: String)

class Friendship(val id: Int, val userIds: Set<Int>, var conversationVersion: String = "1")

class Message(val id: Int, val friendshipId: Int, val senderId: Int, val body: String, val createdAt: Instant) {
    var seenAt: Instant? = null
}

class ChatRequest(
    val id: Int,
    val kind: String,
    val senderId: Int,
    val recipientId: Int,
    val friendshipId: Int,
    val roomName: String,
    val expiresAt: Long,
) {
    var status = "pending"
}

class PushRegistration(val userId: Int, val token: String, val platform: String, val deviceLabel: String, val appVersion: String)

/** One community's data and rules. Every public function runs under the community's lock. */
class Community(seed: JsonObject) {
    val users = seed["users"]!!.jsonArray.map { item ->
        val user = item.jsonObject
        fun text(key: String) = user[key]!!.jsonPrimitive.content
        User(user["id"]!!.jsonPrimitive.int, text("email"), text("password"), text("name"), text("photo"))
    }
    val friendships = seed["friendships"]!!.jsonArray.mapIndexed { index, pair ->
        Friendship(index + 1, pair.jsonArray.map { it.jsonPrimitive.int }.toSet())
    }
    val sessions = mutableMapOf<String, Int>()
    val messages = mutableListOf<Message>()
    val requests = mutableListOf<ChatRequest>()
    val pushRegistrations = mutableListOf<PushRegistration>()
    val diagnostics = mutableListOf<Map<String, String>>()
    private val lastSeen = mutableMapOf<Int, Long>()
    private var nextId = 1

    fun user(email: String) = users.first { it.email == email }

    @Synchronized
    fun login(email: String, password: String): String? {
        val user = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) && it.password == password } ?: return null
        return UUID.randomUUID().toString().also { sessions[it] = user.id }
    }

    @Synchronized
    fun sessionUser(token: String?): User? = sessions[token]?.let { id -> users.first { it.id == id } }

    @Synchronized
    fun touch(userId: Int) {
        lastSeen[userId] = System.currentTimeMillis()
    }

    @Synchronized
    fun isOnline(userId: Int) = (lastSeen[userId] ?: 0L) > System.currentTimeMillis() - PRESENCE_WINDOW_MS

    @Synchronized
    fun friendshipOf(userId: Int, friendshipId: Int) = friendships.firstOrNull { it.id == friendshipId && userId in it.userIds }

    fun friendOf(friendship: Friendship, userId: Int) = users.first { it.id == friendship.userIds.first { id -> id != userId } }

    @Synchronized
    fun unreadFor(userId: Int, friendship: Friendship) =
        messages.count { it.friendshipId == friendship.id && it.senderId != userId && it.seenAt == null }

    @Synchronized
    fun postMessage(sender: User, friendship: Friendship, body: String): Message {
        val message = Message(nextId++, friendship.id, sender.id, body, Instant.now())
        messages += message
        queueRequest("message", sender, friendship, "")
        return message
    }

    @Synchronized
    fun queueRequest(kind: String, sender: User, friendship: Friendship, roomName: String): ChatRequest {
        val request = ChatRequest(
            nextId++, kind, sender.id, friendOf(friendship, sender.id).id, friendship.id, roomName,
            Instant.now().epochSecond + REQUEST_LIFETIME_SECONDS,
        )
        requests += request
        return request
    }

    /** The oldest pending, unexpired request or notice for the user; a notice is handed out once. */
    @Synchronized
    fun nextIncoming(userId: Int): ChatRequest? {
        val now = Instant.now().epochSecond
        val request = requests.firstOrNull { it.recipientId == userId && it.status == "pending" && it.expiresAt > now }
        if (request?.kind == "message") request.status = "delivered"
        return request
    }

    /** The conversation page: before_id pages back, after_id gives newer ones, else the latest page. */
    @Synchronized
    fun page(viewerId: Int, friendship: Friendship, afterId: Int, beforeId: Int, version: String, limit: Int): JsonObject {
        val all = messages.filter { it.friendshipId == friendship.id }
        val size = limit.coerceIn(1, 100)
        val replace = version.isNotBlank() && version != friendship.conversationVersion
        val page: List<Message>
        val hasOlder: Boolean
        var hasNewer = false
        when {
            !replace && beforeId > 0 -> {
                page = all.filter { it.id < beforeId }.takeLast(size)
                hasOlder = page.isNotEmpty() && all.first().id < page.first().id
            }
            !replace && afterId > 0 -> {
                val newer = all.filter { it.id > afterId }
                page = newer.take(size)
                hasOlder = false
                hasNewer = newer.size > size
            }
            else -> {
                page = all.takeLast(size)
                hasOlder = all.size > page.size
            }
        }
        val newestShown = page.lastOrNull()?.id ?: 0
        all.filter { it.senderId != viewerId && it.seenAt == null && it.id <= newestShown }.forEach { it.seenAt = Instant.now() }
        return buildJsonObject {
            put("friendship", friendshipJson(viewerId, friendship))
            put("replace_existing", replace)
            put("has_older", hasOlder)
            put("has_newer", hasNewer)
            put("messages", kotlinx.serialization.json.JsonArray(page.map { messageJson(viewerId, it) }))
        }
    }

    fun friendshipJson(viewerId: Int, friendship: Friendship): JsonObject {
        val friend = friendOf(friendship, viewerId)
        return buildJsonObject {
            put("id", friendship.id)
            put("friend_id", friend.id)
            put("friend_name", friend.name)
            put("friend_photo_url", friend.photo)
            put("conversation_version", friendship.conversationVersion)
            put("status", "friends")
            put("timer_removed", false)
        }
    }

    fun messageJson(viewerId: Int, message: Message) = buildJsonObject {
        put("id", message.id)
        put("body", message.body)
        put("message_kind", "text")
        put("created_at", message.createdAt.toString())
        put("updated_at", message.createdAt.toString())
        put("seen_at", message.seenAt?.toString().orEmpty())
        put("is_seen", message.seenAt != null)
        put("is_own", message.senderId == viewerId)
    }
}

/** The site: a community per Host name, all seeded alike, behind one HTTPS MockWebServer. */
class CommunityServer(private val seedFile: File = File(System.getProperty("stub.seed", "stubs/seed.json"))) : Dispatcher() {
    private val communities = mutableMapOf<String, Community>()
    private val json = Json

    @Synchronized
    fun community(host: String): Community = communities.getOrPut(host.substringBefore(':').lowercase()) {
        Community(json.parseToJsonElement(seedFile.readText()).jsonObject)
    }

    /** Forgets every community, so each starts again from the seed. */
    @Synchronized
    fun reset() = communities.clear()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return status(400, "Bad request.")
        val community = community(request.getHeader("Host") ?: url.host)
        val form = if (request.method == "POST") parseForm(request.body.readUtf8()) else emptyMap()
        val query = { name: String -> url.queryParameter(name).orEmpty() }
        val user = community.sessionUser(cookie(request))
        val path = url.encodedPath
        if (path == "/login" && request.method == "POST") return login(community, form)
        if (!path.startsWith("/api/")) {
            if (path !in SITE_PAGES) return page(404, "Not found", "<h1>Page not found</h1>")
            return if (user == null) loginPage("") else page(200, path, "<h1>${escape(user.name)}</h1><p>$path</p>")
        }
        user ?: return status(401, "Please log in again.")
        community.touch(user.id)
        if (path == "/api/logout") {
            synchronized(community) { community.sessions.remove(cookie(request)) }
            return ok(buildJsonObject { put("status", "ok") })
        }
        return synchronized(community) { api(community, user, request.method, path, form, query) }
    }

    private fun api(
        community: Community,
        user: User,
        method: String?,
        path: String,
        form: Map<String, String>,
        query: (String) -> String,
    ): MockResponse = when ("$method $path") {
        "GET /api/chat/friends" -> {
            val rows = community.friendships.filter { user.id in it.userIds }.map { friendship ->
                val friend = community.friendOf(friendship, user.id)
                val online = community.isOnline(friend.id)
                val last = community.messages.lastOrNull { it.friendshipId == friendship.id }?.body ?: "Say hello"
                """<div class="chat-friend-item" data-friendship-id="${friendship.id}" data-friend-name="${escape(friend.name)}" """ +
                    """data-presence-state="${if (online) "online" else "offline"}" data-unread-count="${community.unreadFor(user.id, friendship)}">""" +
                    """<span class="chat-friend-avatar"><img src="${escape(friend.photo)}"></span>""" +
                    "<strong>${escape(friend.name)}</strong><small>${escape(last)}</small></div>"
            }
            ok(buildJsonObject { put("count", rows.size); put("html", rows.joinToString("\n")) })
        }
        "GET /api/chat/messages" -> {
            val friendship = community.friendshipOf(user.id, query("friendship_id").toIntOrNull() ?: 0)
            if (friendship == null) {
                status(404, "Chat not found.")
            } else {
                ok(community.page(user.id, friendship, query("after_id").toIntOrNull() ?: 0, query("before_id").toIntOrNull() ?: 0,
                    query("conversation_version"), query("limit").toIntOrNull() ?: 24))
            }
        }
        "POST /api/chat/messages" -> {
            val friendship = community.friendshipOf(user.id, form["friendship_id"]?.toIntOrNull() ?: 0)
            val body = form["body"].orEmpty().trim()
            when {
                friendship == null -> status(404, "Chat not found.")
                body.isEmpty() -> status(422, "Message cannot be empty.")
                else -> {
                    val message = community.postMessage(user, friendship, body)
                    ok(buildJsonObject {
                        put("friendship", community.friendshipJson(user.id, friendship))
                        put("message", community.messageJson(user.id, message))
                    })
                }
            }
        }
        "GET /api/chat/incoming" -> ok(buildJsonObject {
            val request = community.nextIncoming(user.id)
            if (request == null) {
                put("request", kotlinx.serialization.json.JsonNull)
            } else {
                val sender = community.users.first { it.id == request.senderId }
                put("request", buildJsonObject {
                    put("id", request.id)
                    put("kind", request.kind)
                    put("sender_id", sender.id)
                    put("sender_name", sender.name)
                    put("sender_photo_url", sender.photo)
                    put("friendship_id", request.friendshipId)
                    put("room_name", request.roomName)
                    put("expires_at", request.expiresAt)
                })
            }
        })
        "POST /api/chat/video/request" -> {
            val friendship = community.friendshipOf(user.id, form["friendship_id"]?.toIntOrNull() ?: 0)
            val kind = form["call_kind"].orEmpty()
            when {
                friendship == null -> status(404, "Chat not found.")
                kind !in setOf("video_call", "audio_call", "request") -> status(422, "Unknown call kind.")
                else -> {
                    val room = if (kind == "request") "" else "room-${friendship.id}-${UUID.randomUUID().toString().take(8)}"
                    val request = community.queueRequest(kind, user, friendship, room)
                    ok(buildJsonObject {
                        put("status", "pending")
                        put("message", "Waiting for ${community.friendOf(friendship, user.id).name}.")
                        put("request_id", request.id)
                        put("request_kind", kind)
                        put("room_name", room)
                        put("expires_at", request.expiresAt)
                    })
                }
            }
        }
        "POST /api/chat/request/respond" -> {
            val request = community.requests.firstOrNull {
                it.id == form["request_id"]?.toIntOrNull() && it.recipientId == user.id && it.status == "pending"
            }
            val decision = form["decision"].orEmpty()
            when {
                request == null -> status(410, "That request is no longer available.")
                decision !in setOf("accept", "decline") -> status(422, "Unknown decision.")
                else -> {
                    request.status = if (decision == "accept") "accepted" else "declined"
                    val friendship = community.friendships.first { it.id == request.friendshipId }
                    ok(buildJsonObject {
                        put("status", request.status)
                        put("message", if (decision == "accept") "" else "Request declined.")
                        put("request_id", request.id)
                        put("request_kind", request.kind)
                        put("room_name", request.roomName)
                        put("friendship", community.friendshipJson(user.id, friendship))
                    })
                }
            }
        }
        "POST /api/mobile/push/register" -> {
            community.pushRegistrations += PushRegistration(user.id, form["token"].orEmpty(), form["platform"].orEmpty(),
                form["device_label"].orEmpty(), form["app_version"].orEmpty())
            ok(buildJsonObject { put("status", "ok") })
        }
        "POST /api/mobile/push/diagnostic" -> {
            community.diagnostics += form + ("user_id" to user.id.toString())
            ok(buildJsonObject { put("status", "ok") })
        }
        "GET /api/mobile/ping" -> ok(buildJsonObject { put("status", "ok") })
        else -> status(404, "Not found.")
    }

    private fun login(community: Community, form: Map<String, String>): MockResponse {
        val email = form["email"].orEmpty()
        val password = form["password"].orEmpty()
        if (email.isBlank() || password.isEmpty()) return loginPage("Please enter your email and password.")
        val token = community.login(email, password) ?: return loginPage("Invalid email or password.")
        return MockResponse().setResponseCode(302).addHeader("Location", "/")
            .addHeader("Set-Cookie", "$SESSION_COOKIE=$token; Path=/; HttpOnly; Secure")
    }

    private fun loginPage(flash: String) = page(
        200,
        "Log in",
        (if (flash.isBlank()) "" else "<div class=\"flash\">${escape(flash)}</div>") +
            "<form method=\"post\" action=\"/login\"><input name=\"email\"><input name=\"password\" type=\"password\"></form>",
    )

    private fun page(code: Int, title: String, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><html><head><title>${escape(title)}</title></head><body>$body</body></html>")

    private fun ok(body: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun status(code: Int, error: String) = ok(buildJsonObject { put("error", error) }).setResponseCode(code)

    private fun cookie(request: RecordedRequest) = request.getHeader("Cookie").orEmpty().split(';')
        .map { it.trim() }.firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')

    private fun parseForm(body: String) = body.split('&').filter { it.isNotEmpty() }.associate { pair ->
        URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        private var running: CommunityServer? = null

        /** Starts the site on 127.0.0.1:443 unless this process or another one already serves it. */
        @Synchronized
        fun ensureRunning(): CommunityServer? {
            running?.let { return it }
            if (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isSuccess) return null
            val site = CommunityServer()
            MockWebServer().apply {
                dispatcher = site
                // HTTP/1.1 keeps the Host header that tells the communities apart.
                protocols = listOf(Protocol.HTTP_1_1)
                useHttps(sslContext().socketFactory, false)
                start(InetAddress.getByName("127.0.0.1"), 443)
            }
            running = site
            return site
        }

        /** Maps a name the app uses to this machine in the JVM's hosts file (jdk.net.hosts.file). */
        fun mapHost(host: String) {
            val file = File(System.getProperty("jdk.net.hosts.file") ?: return)
            val names = file.takeIf { it.exists() }?.readLines().orEmpty().flatMap { it.split(' ').drop(1) }
            if (host.isNotBlank() && host !in names) file.appendText("127.0.0.1 $host\n")
        }

        private fun sslContext(): SSLContext {
            val password = System.getProperty("stub.keystore.password", "changeit").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                File(System.getProperty("stub.keystore", "target/stub/keystore.p12")).inputStream().use { load(it, password) }
            }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            // Conscrypt, as on the device: the JDK's own TLS refuses SNI names such as the app's community hosts.
            return SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(keys.keyManagers, null, null) }
        }
    }
}

fun main() {
    CommunityServer.ensureRunning() ?: return println("A server already answers on 127.0.0.1:443.")
    println("Community server stand-in on https://127.0.0.1:443 (seed: stubs/seed.json). Ctrl-C stops it.")
    Thread.currentThread().join()
}
