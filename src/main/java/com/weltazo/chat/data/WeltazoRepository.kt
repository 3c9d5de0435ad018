/*
 * Keeps per-device chat state in one private SharedPreferences file and talks to the chat server
 * over OkHttp for the UI. The selected community slug decides both the server URL and the
 * preference key that holds that community's session cookie, which is stored encrypted with an
 * AES-GCM key from the Android Keystore. Authenticated calls go through executeAuthorizedRequest,
 * which attaches the cookie and turns bad answers into exceptions. The suspend API methods wrap
 * their work in runCatching on Dispatchers.IO, so callers get a Result. The constructor runs three
 * preference migrations in a fixed order before any getter is used.
 */
package com.weltazo.chat.data

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup

/**
 * Upper bound on the recent-community list, enforced in both normalizeRecentTenants and
 * prependRecentTenant.
 */
private const val MAX_RECENT_TENANTS = 12

class WeltazoRepository(context: Context) {
    /**
     * All state lives in this one file. Edits use apply(), which updates the in-memory copy at
     * once, so later reads on this instance see new values before the disk write finishes.
     */
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One client with default settings is shared by every call. OkHttp follows redirects by
     * default, and the redirect checks below read the earlier hops through priorResponse.
     */
    private val client = OkHttpClient()
    /**
     * Lenient decoding: unknown server fields are ignored, and missing nullable fields decode as
     * null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * The order matters. The tenant migration must run first so that currentSessionStorageKey in
     * the session migration sees the derived slug. The recent-list migration then puts that slug
     * at the front.
     */
    init {
        migrateTenantPreferencesIfNeeded()
        migrateTenantSessionsIfNeeded()
        migrateRecentTenantsIfNeeded()
    }

    /**
     * Once a community is initialized, the URL is always rebuilt from the slug and KEY_SERVER_URL
     * is ignored. Before that, a stored legacy URL is used, and the built-in default applies when
     * it is missing or blank.
     */
    fun currentServerUrl(): String {
        return if (isTenantInitialized()) {
            resolveServerUrlForTenant(currentTenantSlug())
        } else {
            preferences.getString(KEY_SERVER_URL, "https://www.community-chat.example")?.trim().orEmpty()
                .ifBlank { "https://www.community-chat.example" }
        }
    }

    fun isTenantInitialized(): Boolean {
        return preferences.getBoolean(KEY_TENANT_INITIALIZED, false)
    }

    fun currentTenantSlug(): String {
        return normalizeTenantSlug(preferences.getString(KEY_TENANT_SLUG, null).orEmpty())
    }

    /**
     * Stays empty until a community has been chosen, even if a slug happens to be stored.
     */
    fun currentTenantInput(): String {
        return if (isTenantInitialized()) currentTenantSlug() else ""
    }

    /**
     * After initialization the label comes from humanizeTenantSlug, which turns the empty default
     * slug into "Main community".
     */
    fun currentCommunityLabel(): String {
        if (!isTenantInitialized()) return "Choose community"
        return humanizeTenantSlug(currentTenantSlug())
    }

    fun recentTenants(): List<String> {
        return parseRecentTenants(preferences.getString(KEY_RECENT_TENANTS, null).orEmpty())
    }

    /**
     * Writes the slug, URL, initialized flag and updated recent list in one editor batch.
     * tenantChanged is true on the very first selection even when the slug matches the stored one;
     * for example, choosing "" while uninitialized still counts as a change.
     */
    fun updateTenantSelection(value: String): TenantSelectionResult {
        val normalizedTenant = normalizeTenantSlug(value)
        val previousTenant = currentTenantSlug()
        val tenantChanged = !isTenantInitialized() || normalizedTenant != previousTenant
        val updatedRecentTenants = prependRecentTenant(recentTenants(), normalizedTenant)
        preferences.edit()
            .putBoolean(KEY_TENANT_INITIALIZED, true)
            .putString(KEY_TENANT_SLUG, normalizedTenant)
            .putString(KEY_SERVER_URL, resolveServerUrlForTenant(normalizedTenant))
            .putString(KEY_RECENT_TENANTS, encodeRecentTenants(updatedRecentTenants))
            .also { editor ->
                if (tenantChanged) {
                    // On a change, notification bookkeeping is dropped and the push token is
                    // marked unregistered so it gets registered with the new server. Session
                    // cookies are left alone because each community has its own key.
                    editor.remove(KEY_LAST_BACKGROUND_NOTIFICATION_REQUEST_ID)
                        .remove(KEY_APP_IN_FOREGROUND)
                        .remove(KEY_PENDING_NOTIFICATION_FRIENDSHIP_ID)
                        .putBoolean(KEY_PUSH_TOKEN_REGISTERED, false)
                }
            }
            .apply()
        // The URL is resolved again from the same normalized slug, so it equals the value just
        // stored.
        return TenantSelectionResult(
            normalizedTenant,
            resolveServerUrlForTenant(normalizedTenant),
            tenantChanged
        )
    }

    /**
     * Entries are matched by normalized slug, so any spelling that normalizes the same way removes
     * the entry.
     */
    fun removeRecentTenant(value: String) {
        val updatedRecentTenants = removeRecentTenantEntry(recentTenants(), value)
        preferences.edit()
            .putString(KEY_RECENT_TENANTS, encodeRecentTenants(updatedRecentTenants))
            .apply()
    }

    fun currentLastLoginEmail(): String {
        return preferences.getString(KEY_LAST_LOGIN_EMAIL, null)?.trim().orEmpty()
    }

    /**
     * A blank email is ignored and the previously remembered one is kept.
     */
    fun rememberLastLoginEmail(email: String) {
        val cleaned = email.trim()
        if (cleaned.isBlank()) return
        preferences.edit().putString(KEY_LAST_LOGIN_EMAIL, cleaned).apply()
    }

    fun hasSession(): Boolean {
        return !currentSessionCookie().isNullOrBlank()
    }

    /**
     * Reads the cookie stored for the current community only.
     */
    fun currentSessionCookie(): String? {
        val storageKey = currentSessionStorageKey()
        val storedValue = preferences.getString(storageKey, null)?.trim().orEmpty()
        if (storedValue.isBlank()) return null
        val decryptedValue = decryptSessionCookie(storedValue)
        // A value that cannot be decrypted, or decrypts to blank, is deleted, so the user counts
        // as logged out rather than failing on every call.
        if (decryptedValue.isNullOrBlank()) {
            preferences.edit().remove(storageKey).apply()
            return null
        }
        // A value without the encrypted prefix is returned unchanged by decryptSessionCookie and
        // is rewritten here in encrypted form, so a plaintext copy is replaced on its first read.
        if (!storedValue.startsWith(ENCRYPTED_SESSION_PREFIX)) {
            preferences.edit().putString(storageKey, encryptSessionCookie(decryptedValue)).apply()
        }
        return decryptedValue
    }

    fun currentPushToken(): String? {
        return preferences.getString(KEY_PUSH_TOKEN, null)?.takeIf { it.isNotBlank() }
    }

    fun hasRegisteredPushToken(): Boolean {
        // Both the flag and a non-blank stored token are required.
        return preferences.getBoolean(KEY_PUSH_TOKEN_REGISTERED, false) && !currentPushToken().isNullOrBlank()
    }

    /**
     * The registered flag survives only when the new token equals the previous one and was already
     * registered. For example, if "A" is registered, caching "B" sets the flag to false, while
     * caching "A" again keeps it true.
     */
    fun cachePushToken(token: String) {
        val cleaned = token.trim()
        if (cleaned.isBlank()) return
        val previousToken = currentPushToken()
        preferences.edit()
            .putString(KEY_PUSH_TOKEN, cleaned)
            .putBoolean(
                KEY_PUSH_TOKEN_REGISTERED,
                previousToken == cleaned && preferences.getBoolean(KEY_PUSH_TOKEN_REGISTERED, false)
            )
            .apply()
    }

    fun markPushTokenRegistered(token: String) {
        val cleaned = token.trim()
        if (cleaned.isBlank()) return
        preferences.edit()
            .putString(KEY_PUSH_TOKEN, cleaned)
            .putBoolean(KEY_PUSH_TOKEN_REGISTERED, true)
            .apply()
    }

    /**
     * For a blank token only the flag is cleared, and the stored token stays as it was.
     */
    fun markPushTokenRegistrationFailed(token: String) {
        val cleaned = token.trim()
        if (cleaned.isBlank()) {
            preferences.edit().putBoolean(KEY_PUSH_TOKEN_REGISTERED, false).apply()
            return
        }
        preferences.edit()
            .putString(KEY_PUSH_TOKEN, cleaned)
            .putBoolean(KEY_PUSH_TOKEN_REGISTERED, false)
            .apply()
    }

    fun isAppInForeground(): Boolean {
        return preferences.getBoolean(KEY_APP_IN_FOREGROUND, false)
    }

    fun setAppInForeground(isForeground: Boolean) {
        preferences.edit().putBoolean(KEY_APP_IN_FOREGROUND, isForeground).apply()
    }

    fun lastBackgroundNotificationRequestId(): Int {
        return preferences.getInt(KEY_LAST_BACKGROUND_NOTIFICATION_REQUEST_ID, 0)
    }

    /**
     * Negative ids are stored as 0, the same value the getter returns when nothing is stored.
     */
    fun setLastBackgroundNotificationRequestId(requestId: Int) {
        preferences.edit().putInt(KEY_LAST_BACKGROUND_NOTIFICATION_REQUEST_ID, requestId.coerceAtLeast(0)).apply()
    }

    fun clearNotificationState() {
        preferences.edit()
            .remove(KEY_LAST_BACKGROUND_NOTIFICATION_REQUEST_ID)
            .remove(KEY_APP_IN_FOREGROUND)
            .remove(KEY_PENDING_NOTIFICATION_FRIENDSHIP_ID)
            .apply()
    }

    fun shouldPromptNotificationPermission(): Boolean {
        return !preferences.getBoolean(KEY_NOTIFICATION_PERMISSION_PROMPTED, false)
    }

    fun markNotificationPermissionPrompted() {
        preferences.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_PROMPTED, true).apply()
    }

    /**
     * Non-positive ids are ignored because 0 is the "nothing pending" value returned by
     * consumePendingNotificationOpenFriendshipId.
     */
    fun queueNotificationOpenFriendshipId(friendshipId: Int) {
        if (friendshipId <= 0) return
        preferences.edit().putInt(KEY_PENDING_NOTIFICATION_FRIENDSHIP_ID, friendshipId).apply()
    }

    /**
     * One-shot read: a positive id is returned once and removed, and 0 comes back when nothing is
     * queued.
     */
    fun consumePendingNotificationOpenFriendshipId(): Int {
        val friendshipId = preferences.getInt(KEY_PENDING_NOTIFICATION_FRIENDSHIP_ID, 0)
        if (friendshipId > 0) {
            preferences.edit().remove(KEY_PENDING_NOTIFICATION_FRIENDSHIP_ID).apply()
        }
        return friendshipId
    }

    /**
     * Removes only the current community's session key, so other communities stay logged in.
     * KEY_PUSH_TOKEN is kept so the same token can be registered again later.
     */
    fun clearSession() {
        preferences.edit()
            .remove(currentSessionStorageKey())
            .remove(KEY_LAST_BACKGROUND_NOTIFICATION_REQUEST_ID)
            .remove(KEY_APP_IN_FOREGROUND)
            .remove(KEY_PENDING_NOTIFICATION_FRIENDSHIP_ID)
            .putBoolean(KEY_PUSH_TOKEN_REGISTERED, false)
            .apply()
    }

    /**
     * Login needs no cookie, so it uses loginWithRequest and not executeAuthorizedRequest. The
     * email is trimmed, but the password is sent exactly as typed.
     */
    suspend fun login(serverUrl: String, email: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = FormBody.Builder()
                .add("email", email.trim())
                .add("password", password)
                .build()
            loginWithRequest(serverUrl, "/login", body)
        }
    }

    /**
     * The server returns the friend list as an HTML fragment inside a JSON envelope, and
     * parseFriends turns that fragment into models.
     */
    suspend fun fetchFriends(): Result<List<ChatFriend>> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/chat/friends"))
                .get()
                .build()
            executeAuthorizedRequest(request).use { response ->
                val payload = json.decodeFromString<FriendsEnvelope>(response.body?.string().orEmpty())
                parseFriends(payload.html)
            }
        }
    }

    /**
     * A null value inside a success Result means no incoming request is pending.
     */
    suspend fun fetchIncomingRequest(): Result<IncomingChatRequest?> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/chat/incoming"))
                .get()
                .build()
            executeAuthorizedRequest(request).use { response ->
                val payload = json.decodeFromString<IncomingRequestResponse>(response.body?.string().orEmpty())
                payload.request?.toModel()
            }
        }
    }

    /**
     * Every paging parameter is always sent, including zero ids and an empty version string. Photo
     * and attachment URLs in the result are made absolute.
     */
    suspend fun fetchMessages(
        friendshipId: Int,
        afterId: Int = 0,
        beforeId: Int = 0,
        conversationVersion: String = "",
        limit: Int = DEFAULT_CHAT_PAGE_SIZE
    ): Result<ConversationSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            // buildUrl returns an HttpUrl, so query parameters are added with proper encoding.
            val url = buildUrl(currentServerUrl(), "/api/chat/messages").newBuilder()
                .addQueryParameter("friendship_id", friendshipId.toString())
                .addQueryParameter("after_id", afterId.toString())
                .addQueryParameter("before_id", beforeId.toString())
                .addQueryParameter("conversation_version", conversationVersion)
                .addQueryParameter("limit", limit.toString())
                .build()
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            executeAuthorizedRequest(request).use { response ->
                val payload = json.decodeFromString<MessagesResponse>(response.body?.string().orEmpty())
                ConversationSnapshot(
                    payload.friendship.toModel().withAbsoluteUrls(),
                    payload.messages.map { it.toModel().withAbsoluteUrls() },
                    payload.replaceExisting,
                    payload.hasOlder,
                    payload.hasNewer
                )
            }
        }
    }

    /**
     * The message body is sent unchanged, without trimming.
     */
    suspend fun sendMessage(friendshipId: Int, body: String): Result<SentMessageResult> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/chat/messages"))
                .post(
                    FormBody.Builder()
                        .add("friendship_id", friendshipId.toString())
                        .add("body", body)
                        .build()
                )
                .build()
            executeAuthorizedRequest(request).use { response ->
                val payload = json.decodeFromString<SendMessageResponse>(response.body?.string().orEmpty())
                SentMessageResult(
                    payload.friendship.toModel().withAbsoluteUrls(),
                    payload.message.toModel().withAbsoluteUrls()
                )
            }
        }
    }

    /**
     * requestKind is sent to the server as call_kind.
     */
    suspend fun requestCall(friendshipId: Int, requestKind: String): Result<VideoCallRequestResult> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/chat/video/request"))
                .post(
                    FormBody.Builder()
                        .add("call_kind", requestKind)
                        .add("friendship_id", friendshipId.toString())
                        .build()
                )
                .build()
            executeAuthorizedRequest(request).use { response ->
                val payload = json.decodeFromString<ChatRequestEnvelope>(response.body?.string().orEmpty())
                VideoCallRequestResult(
                    payload.requestId,
                    payload.roomName,
                    payload.expiresAt,
                    payload.message
                )
            }
        }
    }

    /**
     * The friendship in the reply is optional and is converted only when present.
     */
    suspend fun respondToRequest(requestId: Int, decision: String): Result<ChatRequestDecisionResult> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/chat/request/respond"))
                .post(
                    FormBody.Builder()
                        .add("request_id", requestId.toString())
                        .add("decision", decision)
                        .build()
                )
                .build()
            executeAuthorizedRequest(request).use { response ->
                val payload = json.decodeFromString<ChatRequestEnvelope>(response.body?.string().orEmpty())
                ChatRequestDecisionResult(
                    payload.status,
                    payload.message,
                    payload.requestKind,
                    payload.roomName,
                    payload.friendship?.toModel()?.withAbsoluteUrls()
                )
            }
        }
    }

    /**
     * Unlike the registerPushTokenRequest extension, this sends only the token and device label
     * and leaves the stored registered flag unchanged.
     */
    suspend fun registerPushToken(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/mobile/push/register"))
                .post(
                    FormBody.Builder()
                        .add("token", token.trim())
                        .add("device_label", deviceLabel())
                        .build()
                )
                .build()
            // The body is closed explicitly, and use then closes the response.
            executeAuthorizedRequest(request).use { response -> response.body?.close() }
        }
    }

    /**
     * Returns success without any network call when there is no session, so a diagnostic never
     * raises AuthenticationException. A blank event name is replaced by "client-diagnostic".
     */
    suspend fun reportPushDiagnostic(event: String, detail: String = "", tokenPrefix: String = ""): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            if (!hasSession()) return@runCatching
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/mobile/push/diagnostic"))
                .post(
                    FormBody.Builder()
                        .add("event", event.trim().ifBlank { "client-diagnostic" })
                        .add("detail", detail.trim())
                        .add("token_prefix", tokenPrefix.trim())
                        .add("app_version", "1.48")
                        .build()
                )
                .build()
            executeAuthorizedRequest(request).use { response -> response.body?.close() }
        }
    }

    suspend fun sendPresenceHeartbeat(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/mobile/ping"))
                .get()
                .build()
            executeAuthorizedRequest(request).use { response -> response.body?.close() }
        }
    }

    /**
     * The local session is not cleared here; clearSession does that separately.
     */
    suspend fun logoutRemote(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            val request = Request.Builder()
                .url(buildUrl(currentServerUrl(), "/api/logout"))
                .post(FormBody.Builder().build())
                .build()
            executeAuthorizedRequest(request).use { response -> response.body?.close() }
        }
    }

    /**
     * Only callMode "audio" selects the phone-call title, and any other mode gets the video title.
     * view_ts holds the current milliseconds, so two URLs built at different moments differ.
     */
    fun buildConferenceUrl(friendshipId: Int, friendId: Int, roomName: String, callMode: String, mobileIncomingLayout: Boolean = false): String {
        val callTitle = if (callMode == "audio") "Phone call" else "Video call"
        return buildUrl(currentServerUrl(), "/conference").newBuilder()
            .addQueryParameter("room", roomName)
            .addQueryParameter("friendship_id", friendshipId.toString())
            .addQueryParameter("friend_id", friendId.toString())
            .addQueryParameter("call_mode", callMode)
            .addQueryParameter("title", callTitle)
            .addQueryParameter("mobile_app", "1")
            .addQueryParameter("view_ts", System.currentTimeMillis().toString())
            .apply {
                if (mobileIncomingLayout) {
                    addQueryParameter("mobile_incoming", "1")
                }
            }
            .build()
            .toString()
    }

    /**
     * The path is resolved against the current server, and mobile_app=1 is added unless mobileApp
     * is false.
     */
    fun buildAppPageUrl(path: String, mobileApp: Boolean = true): String {
        return buildUrl(currentServerUrl(), path).newBuilder()
            .addQueryParameter("view_ts", System.currentTimeMillis().toString())
            .apply {
                if (mobileApp) {
                    addQueryParameter("mobile_app", "1")
                }
            }
            .build()
            .toString()
    }

    /**
     * The current server is the base URI, so absUrl turns relative avatar src values into absolute
     * ones.
     */
    private fun parseFriends(html: String): List<ChatFriend> {
        val document = Jsoup.parse(html, currentServerUrl())
        return document.select(".chat-friend-item").mapNotNull { item ->
            val friendshipId = item.attr("data-friendship-id").toIntOrNull() ?: return@mapNotNull null
            // The data-friend-name attribute wins, and the text of the first strong element is the
            // fallback.
            val displayName = item.attr("data-friend-name").ifBlank { item.selectFirst("strong")?.text().orEmpty() }
            val preview = item.selectFirst("small")?.text().orEmpty()
            val photoUrl = item.selectFirst(".chat-friend-avatar img")?.absUrl("src").orEmpty()
            // Any presence state other than exactly "online" counts as offline, which also decides
            // the default detail and label below.
            val isOnline = item.attr("data-presence-state") == "online"
            val presenceDetail = item.attr("data-presence-detail").ifBlank {
                if (isOnline) "open" else "offline"
            }
            val presenceLabel = item.attr("data-presence-label").ifBlank {
                if (isOnline) "Online" else "Offline"
            }
            // A missing or non-numeric count becomes 0, and a negative one is raised to 0.
            val unreadCount = item.attr("data-unread-count").toIntOrNull() ?: 0
            ChatFriend(
                friendshipId,
                displayName,
                preview,
                isOnline,
                photoUrl,
                presenceDetail,
                presenceLabel,
                unreadCount.coerceAtLeast(0)
            )
        }.sortedWith(ThenByNameComparator(OnlineFirstComparator()))
    }

    /**
     * The caller owns the returned response and must close it. Without a stored cookie this throws
     * AuthenticationException before any network call.
     */
    internal fun executeAuthorizedRequest(request: Request): Response {
        val cookie = currentSessionCookie() ?: throw AuthenticationException("Please log in again.")
        val authorizedRequest = request.newBuilder()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .build()
        val response = client.newCall(authorizedRequest).execute()
        // This path is taken from the request as sent, so it can be compared with the path after
        // redirects.
        val requestedPath = authorizedRequest.url.encodedPath

        // A 401 clears only the current community's session.
        if (response.code == 401) {
            response.close()
            clearSession()
            throw AuthenticationException("Your session expired.")
        }

        val finalPath = response.request.url.encodedPath
        val contentType = response.header("Content-Type").orEmpty().lowercase()
        // peekBody reads up to 4096 bytes without consuming the body, so a successful response is
        // still fully readable by the caller.
        val previewText = response.peekBody(4096).string()
        val peek = previewText.trimStart()
        val looksLikeHtml = contentType.contains("text/html") ||
            peek.startsWith("<!doctype html", ignoreCase = true) ||
            peek.startsWith("<html", ignoreCase = true)

        // An API call answered with an HTML page usually means the session was redirected to the login screen.
        if (requestedPath.startsWith("/api/") && looksLikeHtml) {
            val body = response.body?.string().orEmpty().ifBlank { previewText }
            response.close()
            // Any redirect, a changed path, or a final path of root or /login counts as a login
            // redirect. For example, /api/chat/friends redirected to /login ends at "/login", so
            // the session is cleared.
            val redirectedToLogin = response.priorResponse != null || finalPath != requestedPath || finalPath == "/" || finalPath == "/login"
            // Login wording anywhere in the body also counts, even without a redirect.
            val looksLikeLoginPage =
                body.contains("log in", ignoreCase = true) ||
                body.contains("login", ignoreCase = true) ||
                body.contains("sign in", ignoreCase = true)
            if (redirectedToLogin || looksLikeLoginPage) {
                clearSession()
                throw AuthenticationException("Your session expired. Please log in again.")
            }

            // HTML that is not a login page keeps the session and becomes an IOException that
            // carries the extracted message.
            val message = extractErrorMessage(body).ifBlank {
                "The server returned a page instead of the expected result."
            }
            throw IOException(message)
        }

        if (!response.isSuccessful) {
            val body = response.body?.string().orEmpty()
            response.close()
            // Error message for a failed non-HTML response. A 500 with an empty body, for example,
            // produces "Request failed (500).".
            val message = extractErrorMessage(body).ifBlank {
                "Request failed (${response.code})."
            }
            throw IOException(message)
        }

        return response
    }

    /**
     * Normalizes the URL, which rejects http, and derives the slug from its host. Success is
     * judged only by whether a session cookie appears in the response chain, not by the status
     * code. On success it stores the URL, slug, flag and encrypted cookie under that community's
     * key, and drops the legacy key.
     */
    private fun loginWithRequest(serverUrl: String, path: String, body: FormBody) {
        val normalizedServerUrl = normalizeServerUrl(serverUrl)
        val tenantSlug = deriveTenantFromServerUrl(normalizedServerUrl)
        val request = Request.Builder()
            .url(buildUrl(normalizedServerUrl, path))
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            // The cookie may arrive on a redirect hop and not on the final page.
            val sessionCookie = extractSessionCookieFromResponseChain(response)
            if (sessionCookie == null) {
                throw IOException(extractErrorMessage(responseBody).ifBlank { "Log in failed." })
            }
            preferences.edit()
                .putString(KEY_SERVER_URL, normalizedServerUrl)
                .putBoolean(KEY_TENANT_INITIALIZED, true)
                .putString(KEY_TENANT_SLUG, tenantSlug)
                .putString(tenantSessionStorageKey(tenantSlug), encryptSessionCookie(sessionCookie))
                .remove(KEY_SESSION_COOKIE)
                .apply()
        }
    }

    // Walks back through redirects, since the session cookie may be set on an earlier response.
    private fun extractSessionCookieFromResponseChain(response: Response?): String? {
        // Starts at the final response and walks back through priorResponse, so the most recent
        // hop that carries a candidate cookie wins.
        var currentResponse = response
        while (currentResponse != null) {
            val chainedCookie = currentResponse.headers("Set-Cookie")
                .asSequence()
                .mapNotNull(::extractSessionCookie)
                .firstOrNull()
            if (!chainedCookie.isNullOrBlank()) {
                return chainedCookie
            }
            currentResponse = currentResponse.priorResponse
        }
        return null
    }

    /**
     * Candidate names are tried in list order, and the first one found anywhere in the header
     * wins. The result runs up to the first ';' or the end, so "weltazo_session=abc; Path=/"
     * yields "weltazo_session=abc".
     */
    private fun extractSessionCookie(header: String): String? {
        SESSION_COOKIE_CANDIDATES.forEach { cookieName ->
            val token = "$cookieName="
            val start = header.indexOf(token)
            if (start >= 0) {
                val end = header.indexOf(';', start).let { if (it >= 0) it else header.length }
                return header.substring(start, end)
            }
        }
        return null
    }

    private fun extractErrorMessage(bodyText: String): String {
        // A blank body returns "", so callers fall back to their own ifBlank messages.
        if (bodyText.isBlank()) return ""
        return try {
            // For JSON bodies, a non-blank error wins, then a non-blank message, and otherwise "".
            val payload = json.decodeFromString<ApiErrorEnvelope>(bodyText)
            payload.error?.takeIf { it.isNotBlank() }
                ?: payload.message?.takeIf { it.isNotBlank() }
                ?: ""
        } catch (e: Exception) {
            // For non-JSON bodies, flash messages come first, then headings that mention logging
            // in, and a fixed text is the last resort.
            val document = Jsoup.parse(bodyText)
            val flashText = document.select(".flash, .modal-flash-stack .flash")
                .joinToString(" ") { it.text() }
                .trim()
            if (flashText.isNotBlank()) {
                flashText
            } else {
                val headingText = document.select("h1, h2, title, .auth-hero-title, .modal-title")
                    .joinToString(" ") { it.text() }
                    .trim()
                if (headingText.contains("login", ignoreCase = true) ||
                    headingText.contains("log in", ignoreCase = true) ||
                    headingText.contains("sign in", ignoreCase = true)
                ) {
                    headingText
                } else {
                    "The server returned a page instead of completing login."
                }
            }
        }
    }

    /**
     * Blank input falls back to the default server.
     */
    private fun normalizeServerUrl(value: String): String {
        val trimmed = value.trim().ifBlank { "https://www.community-chat.example" }
        require(!trimmed.startsWith("http://", ignoreCase = true)) { "Weltazo server URLs must use HTTPS." }
        val httpsUrl = if (trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed
        } else {
            "https://$trimmed"
        }
        val httpUrl = requireNotNull(httpsUrl.toHttpUrlOrNull()) { "Enter a valid Weltazo server URL." }
        require(httpUrl.isHttps) { "Weltazo server URLs must use HTTPS." }
        // The path is reset to "/", so for example "chat.example.org/foo" becomes an https URL on
        // that host with path "/".
        return httpUrl.newBuilder().encodedPath("/").build().toString().trimEnd(*charArrayOf())
    }

    /**
     * The leading slash is dropped and the rest is added as encoded segments, so
     * "/api/chat/friends" appends api, chat and friends to the normalized base.
     */
    internal fun buildUrl(serverUrl: String, path: String): HttpUrl {
        val base = requireNotNull(normalizeServerUrl(serverUrl).toHttpUrlOrNull()) { "Enter a valid Weltazo server URL." }
        val cleanPath = path.removePrefix("/")
        return base.newBuilder()
            .addEncodedPathSegments(cleanPath)
            .build()
    }

    /**
     * The sender photo goes through absoluteUrl; every other field is copied as is.
     */
    private fun IncomingRequestEnvelope.toModel(): IncomingChatRequest {
        return IncomingChatRequest(
            id,
            kind,
            senderId,
            senderName,
            absoluteUrl(senderPhotoUrl),
            friendshipId,
            roomName,
            expiresAt
        )
    }

    /**
     * An absolute URL is kept, a relative one is resolved against the current server, and anything
     * that cannot be parsed becomes "".
     */
    private fun absoluteUrl(value: String): String {
        if (value.isBlank()) return ""
        return value.toHttpUrlOrNull()?.toString()
            ?: currentServerUrl().toHttpUrlOrNull()?.resolve(value)?.toString()
            ?: ""
    }

    /**
     * Runs only before initialization and only when some legacy value exists, so a fresh install
     * stays uninitialized. A legacy URL on the default host gives the empty slug but still marks
     * the state initialized.
     */
    private fun migrateTenantPreferencesIfNeeded() {
        if (preferences.getBoolean(KEY_TENANT_INITIALIZED, false)) return
        val existingServerUrl = preferences.getString(KEY_SERVER_URL, null)?.trim().orEmpty()
        val existingSession = preferences.getString(KEY_SESSION_COOKIE, null)?.trim().orEmpty()
        val existingEmail = preferences.getString(KEY_LAST_LOGIN_EMAIL, null)?.trim().orEmpty()
        if (existingServerUrl.isBlank() && existingSession.isBlank() && existingEmail.isBlank()) return
        val derivedTenant = deriveTenantFromServerUrl(existingServerUrl)
        preferences.edit()
            .putBoolean(KEY_TENANT_INITIALIZED, true)
            .putString(KEY_TENANT_SLUG, derivedTenant)
            .putString(KEY_SERVER_URL, resolveServerUrlForTenant(derivedTenant))
            .apply()
    }

    /**
     * Moves the single legacy cookie into the current community's key unless that key already
     * holds a value. The legacy key is removed in both cases.
     */
    private fun migrateTenantSessionsIfNeeded() {
        val existingSession = preferences.getString(KEY_SESSION_COOKIE, null)?.trim().orEmpty()
        if (existingSession.isBlank()) return
        val currentStorageKey = currentSessionStorageKey()
        val currentStoredSession = preferences.getString(currentStorageKey, null)?.trim().orEmpty()
        val editor = preferences.edit()
        if (currentStoredSession.isBlank()) {
            // If decryption fails, the raw legacy value is encrypted as it stands.
            val decryptedLegacySession = decryptSessionCookie(existingSession)
            editor.putString(currentStorageKey, encryptSessionCookie(decryptedLegacySession ?: existingSession))
        }
        editor.remove(KEY_SESSION_COOKIE).apply()
    }

    private fun migrateRecentTenantsIfNeeded() {
        val currentItems = recentTenants()
        val updatedItems = if (isTenantInitialized()) {
            prependRecentTenant(currentItems, currentTenantSlug())
        } else {
            normalizeRecentTenants(currentItems)
        }
        // Writes only when the list actually changed, so a normal startup makes no write.
        if (updatedItems == currentItems) return
        preferences.edit().putString(KEY_RECENT_TENANTS, encodeRecentTenants(updatedItems)).apply()
    }

    /**
     * The empty slug maps to the default server, and any other slug becomes a subdomain of the
     * base domain.
     */
    private fun resolveServerUrlForTenant(tenantSlug: String): String {
        val normalizedTenant = normalizeTenantSlug(tenantSlug)
        return if (normalizedTenant.isBlank()) {
            "https://www.community-chat.example"
        } else {
            "https://" + normalizedTenant + "." + tenantBaseDomain()
        }
    }

    /**
     * Only hosts strictly under the base domain yield a slug; the base domain itself and any other
     * host give "". For example, "berlin." plus the base domain gives "berlin". Input that
     * normalizeServerUrl rejects throws IllegalArgumentException.
     */
    private fun deriveTenantFromServerUrl(serverUrl: String): String {
        val host = normalizeServerUrl(serverUrl).toHttpUrlOrNull()?.host.orEmpty().lowercase()
        if (host.isBlank()) return ""
        val baseDomain = tenantBaseDomain()
        if (host == baseDomain || host == "" + baseDomain) return ""
        if (!host.endsWith(".$baseDomain")) return ""
        return normalizeTenantSlug(host.removeSuffix(".$baseDomain"))
    }

    /**
     * Accepts a slug, a bare host or a full URL, and lowercases it. The base domain or "www" gives
     * the empty default slug, and a trailing dot is ignored, so "Berlin." followed by the base
     * domain and "." gives "berlin".
     */
    private fun normalizeTenantSlug(value: String): String {
        val trimmed = value.trim().lowercase()
        if (trimmed.isBlank()) return ""
        val candidateHost = if (trimmed.contains("://")) {
            trimmed.toHttpUrlOrNull()?.host.orEmpty().lowercase()
        } else {
            trimmed
        }
        val trimmedHost = candidateHost.removeSuffix(".")
        val baseDomain = tenantBaseDomain()
        val leaf = when {
            trimmedHost == baseDomain || trimmedHost == "" + baseDomain || trimmedHost == "www" -> return ""
            trimmedHost.endsWith(".$baseDomain") -> trimmedHost.removeSuffix(".$baseDomain")
            else -> trimmedHost
        }
        // Underscores become hyphens, and runs of hyphens collapse into one.
        return leaf
            .replace("_", "-")
            .replace(Regex(""), "-")
            .replace(Regex(""), "-")
            .replace(Regex("-+"), "-")
            .trim(*charArrayOf())
    }

    /**
     * The empty slug shows as "Main community". Otherwise each non-blank part gets its first
     * letter title-cased, and the parts are joined with spaces.
     */
    private fun humanizeTenantSlug(value: String): String {
        val normalized = normalizeTenantSlug(value)
        if (normalized.isBlank()) return "Main community"
        return normalized
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .joinToString(" ") { part ->
                part.replaceFirstChar { character ->
                    if (character.isLowerCase()) character.titlecase() else character.toString()
                }
            }
    }

    private fun currentSessionStorageKey(): String = tenantSessionStorageKey(currentTenantSlug())

    /**
     * The empty slug maps to DEFAULT_TENANT_SESSION_KEY, so the default community still has its
     * own cookie key.
     */
    private fun tenantSessionStorageKey(tenantSlug: String): String {
        val normalizedTenant = normalizeTenantSlug(tenantSlug).ifBlank { DEFAULT_TENANT_SESSION_KEY }
        return "$KEY_SESSION_COOKIE_PREFIX$normalizedTenant"
    }

    /**
     * Items read back are normalized, deduplicated and capped by normalizeRecentTenants.
     */
    private fun parseRecentTenants(rawValue: String): List<String> {
        if (rawValue.isBlank()) return emptyList()
        return normalizeRecentTenants(rawValue.split(*charArrayOf()))
    }

    private fun encodeRecentTenants(items: List<String>): String {
        return normalizeRecentTenants(items).joinToString("\n")
    }

    /**
     * Deduplicates by normalized slug and keeps the first occurrence in its original order, and it
     * stops at 12 entries. The empty slug is tracked through the sentinel key, so ["A", "a", "", "
     * "] becomes ["a", ""].
     */
    private fun normalizeRecentTenants(items: List<String>): List<String> {
        if (items.isEmpty()) return emptyList()
        val normalized = ArrayList<String>(items.size)
        val seen = LinkedHashSet<String>()
        items.forEach { item ->
            val normalizedTenant = normalizeTenantSlug(item)
            val uniqueKey = normalizedTenant.ifBlank { DEFAULT_TENANT_SESSION_KEY }
            if (!seen.add(uniqueKey)) return@forEach
            normalized += normalizedTenant
            if (normalized.size >= MAX_RECENT_TENANTS) return normalized
        }
        return normalized
    }

    /**
     * Moves the slug to the front and drops its older copies, so adding "a" to ["b", "a"] gives
     * ["a", "b"].
     */
    private fun prependRecentTenant(items: List<String>, tenantSlug: String): List<String> {
        val normalizedTenant = normalizeTenantSlug(tenantSlug)
        val updated = ArrayList<String>(items.size + 1)
        updated += normalizedTenant
        for (item in items) {
            val existingTenant = normalizeTenantSlug(item)
            if (existingTenant == normalizedTenant) continue
            updated += existingTenant
            if (updated.size >= MAX_RECENT_TENANTS) break
        }
        return normalizeRecentTenants(updated)
    }

    /**
     * Filtering by normalized slug removes every spelling of the same community.
     */
    private fun removeRecentTenantEntry(items: List<String>, tenantSlug: String): List<String> {
        val normalizedTenant = normalizeTenantSlug(tenantSlug)
        return normalizeRecentTenants(
            items.filterNot { item -> normalizeTenantSlug(item) == normalizedTenant }
        )
    }

    private fun tenantBaseDomain(): String = "community-chat.example".trim().ifBlank { "community-chat.example" }

    /**
     * The photo URL is made absolute on a copy; the original object is not changed.
     */
    private fun FriendshipInfo.withAbsoluteUrls(): FriendshipInfo = copy(friendPhotoUrl = absoluteUrl(friendPhotoUrl))

    /**
     * The attachment URL is made absolute on a copy; the original object is not changed.
     */
    private fun ChatMessage.withAbsoluteUrls(): ChatMessage = copy(attachmentUrl = absoluteUrl(attachmentUrl))

    /**
     * Reuses the key stored under the alias and creates an AES key for GCM without padding only
     * when none exists. Randomized encryption is required, so the Keystore rejects caller-supplied
     * IVs when encrypting.
     */
    private fun sessionEncryptionKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(SESSION_KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            SESSION_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    // Stored form: prefix + Base64(IV || ciphertext).
    private fun encryptSessionCookie(value: String): String {
        // A blank value is stored as "" and never encrypted.
        if (value.isBlank()) return ""
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here; the cipher makes a fresh one, which cipher.iv reads back.
        cipher.init(Cipher.ENCRYPT_MODE, sessionEncryptionKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The IV is kept in front of the ciphertext because decryption needs it.
        val payload = cipher.iv + encrypted
        return ENCRYPTED_SESSION_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
    }

    /**
     * Any failure gives null, such as bad Base64, a payload that is too short, a tag mismatch or a
     * missing key, and currentSessionCookie then deletes the entry.
     */
    private fun decryptSessionCookie(value: String): String? {
        if (!value.startsWith(ENCRYPTED_SESSION_PREFIX)) return value
        return runCatching {
            val payload = Base64.decode(value.removePrefix(ENCRYPTED_SESSION_PREFIX), Base64.NO_WRAP)
            // The payload must be longer than the 12-byte IV so that some ciphertext remains.
            require(payload.size > SESSION_GCM_IV_BYTES)
            val iv = payload.copyOfRange(0, SESSION_GCM_IV_BYTES)
            val encrypted = payload.copyOfRange(SESSION_GCM_IV_BYTES, payload.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length must match the 128 bits used when encrypting, or doFinal fails.
            cipher.init(Cipher.DECRYPT_MODE, sessionEncryptionKey(), GCMParameterSpec(SESSION_GCM_TAG_BITS, iv))
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * Builds "manufacturer model" from the non-blank parts and falls back to a fixed label when
     * both are blank.
     */
    internal fun deviceLabel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val combined = listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").trim()
        return combined.ifBlank { "Android device" }
    }

    private companion object {
        const val PREFS_NAME = "weltazo_android_prefs"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_SESSION_COOKIE = "session_cookie"
        const val KEY_SESSION_COOKIE_PREFIX = "session_cookie_tenant_"
        const val KEY_TENANT_SLUG = "tenant_slug"
        const val KEY_TENANT_INITIALIZED = "tenant_initialized"
        const val KEY_RECENT_TENANTS = "recent_tenants"
        const val KEY_LAST_LOGIN_EMAIL = "last_login_email"
        const val KEY_PUSH_TOKEN = "push_token"
        const val KEY_LAST_BACKGROUND_NOTIFICATION_REQUEST_ID = "last_background_notification_request_id"
        const val KEY_NOTIFICATION_PERMISSION_PROMPTED = "notification_permission_prompted"
        const val KEY_PENDING_NOTIFICATION_FRIENDSHIP_ID = "pending_notification_friendship_id"
        const val KEY_APP_IN_FOREGROUND = "app_in_foreground"
        const val KEY_PUSH_TOKEN_REGISTERED = "push_token_registered"
        const val SESSION_KEY_ALIAS = "weltazo_session_cookie_key"
        const val ENCRYPTED_SESSION_PREFIX = ""
        /**
         * Sentinel that stands in for the empty slug, both in session keys and when deduplicating
         * recent communities.
         */
        const val DEFAULT_TENANT_SESSION_KEY = "__default__"
        /**
         * Length of the IV prefix that decryptSessionCookie splits off.
         */
        const val SESSION_GCM_IV_BYTES = 12
        const val SESSION_GCM_TAG_BITS = 128
        /**
         * Default page size for fetchMessages.
         */
        const val DEFAULT_CHAT_PAGE_SIZE = 24
        /**
         * Cookie names checked in this order by extractSessionCookie.
         */
        val SESSION_COOKIE_CANDIDATES = listOf("rolladate_session", "weltazo_session", "session_id")
    }
}
