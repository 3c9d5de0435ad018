/*
 * Handles Firebase Cloud Messaging callbacks. When the service is created it sets up the
 * notification channels and push setup. On a new token it trims, caches and registers the token
 * with the backend. On an incoming message it builds an IncomingChatRequest from the data map and
 * shows either a chat-message or a request notification. Each callback creates its own
 * WeltazoRepository from the application context, and token registration blocks the callback
 * thread until it finishes.
 */
package com.weltazo.chat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.weltazo.chat.data.IncomingChatRequest
import com.weltazo.chat.data.WeltazoRepository
import com.weltazo.chat.data.registerPushTokenRequest
import kotlinx.coroutines.runBlocking

class WeltazoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        // Each setup step is wrapped in runCatching, so a throw in one does not stop the other or
        // service creation.
        runCatching { ChatNotificationController.ensureChannels(this) }
        runCatching { FirebasePushManager.ensureInitialized(this) }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val repo = WeltazoRepository(applicationContext)
        val cleanedToken = token.trim()
        // A blank token is never cached; the failure is recorded with an empty string instead.
        if (cleanedToken.isBlank()) {
            repo.markPushTokenRegistrationFailed("")
            return
        }
        repo.cachePushToken(cleanedToken)
        // Without a session the token is only cached and marked failed, with no network call.
        if (!repo.hasSession()) {
            repo.markPushTokenRegistrationFailed(cleanedToken)
            return
        }
        // runBlocking keeps onNewToken from returning until registration and diagnostics finish;
        // diagnostics carry only the first 16 characters of the token.
        runBlocking {
            repo.reportPushDiagnostic("client-fcm-new-token", tokenPrefix = cleanedToken.take(16))
            repo.registerPushTokenRequest(cleanedToken)
                .onSuccess { repo.reportPushDiagnostic("client-token-register-success", tokenPrefix = cleanedToken.take(16)) }
                .onFailure {
                    repo.markPushTokenRegistrationFailed(cleanedToken)
                    repo.reportPushDiagnostic("client-token-register-failed", detail = it.message.orEmpty(), tokenPrefix = cleanedToken.take(16))
                }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val repo = WeltazoRepository(applicationContext)
        // Nothing is shown while the app is in the foreground.
        if (repo.isAppInForeground()) return
        val data = remoteMessage.data
        val notificationPayload = remoteMessage.notification
        if (data.isEmpty() && notificationPayload == null) return
        // Missing or non-numeric id fields fall back to 0, and expires_at falls back to 0L.
        val request = IncomingChatRequest(
            id = data["request_id"]?.toIntOrNull() ?: 0,
            kind = data["request_kind"].orEmpty(),
            senderId = data["sender_id"]?.toIntOrNull() ?: 0,
            senderName = data["sender_name"].orEmpty(),
            senderPhotoUrl = "",
            friendshipId = data["notification_friendship_id"]?.toIntOrNull() ?: 0,
            roomName = data["room_name"].orEmpty(),
            expiresAt = data["expires_at"]?.toLongOrNull() ?: 0L,
        )
        // Data fields take priority, e.g. a blank notification_title falls back to the
        // notification payload's title.
        val notificationTitle = data["notification_title"].orEmpty().ifBlank { notificationPayload?.title.orEmpty() }
        val notificationMessage = data["notification_body"].orEmpty().ifBlank { notificationPayload?.body.orEmpty() }
        // Any type other than these two constants shows nothing.
        when (data[PUSH_DATA_TYPE_KEY].orEmpty()) {
            PUSH_TYPE_MESSAGE -> {
                // unread_count is clamped to at least 1, so a missing value or "0" becomes 1 for
                // both the notification and the summary.
                ChatNotificationController.showMessageNotification(
                    context = applicationContext,
                    request = request.copy(kind = "message", roomName = "", expiresAt = 0L),
                    unreadCount = data["unread_count"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    previewText = notificationMessage,
                    titleOverride = notificationTitle,
                )
                ChatNotificationController.syncUnreadSummary(applicationContext, data["unread_count"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1)
            }
            // A blank request_kind is replaced with "request".
            PUSH_TYPE_REQUEST -> ChatNotificationController.showRequestNotification(
                context = applicationContext,
                request = request.copy(kind = request.kind.ifBlank { "request" }),
                titleOverride = notificationTitle,
                bodyOverride = notificationMessage,
            )
        }
    }
}
