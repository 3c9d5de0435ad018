/*
 * Builds and posts the app's chat notifications on two channels: per-conversation message alerts,
 * call and chat-request alerts, and a group summary showing the total unread count. Message
 * notifications are keyed by friendship id and request notifications by request id. Each key is a
 * string tag plus a numeric id offset from a base constant, so posting again for the same key
 * replaces the earlier notification, and the clear methods can target it. Every tap opens
 * MainActivity, which gets the friendship id as an extra when that id is positive. The channels
 * that ensureChannels creates need to exist for posts to show on Android 8 and later.
 */
package com.weltazo.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.weltazo.chat.data.IncomingChatRequest

object ChatNotificationController {
    fun ensureChannels(context: Context) {
        runCatching {
            // Because runCatching is inline, this return leaves ensureChannels itself when the
            // service is unavailable.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val messageChannel = NotificationChannel(
                MESSAGE_CHANNEL_ID,
                "Messages",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Unread message alerts from Weltazo Chat."
                setShowBadge(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            }
            // High importance lets call and request alerts show as heads-up notifications; unlike
            // messages, they show no launcher badge.
            val requestChannel = NotificationChannel(
                REQUEST_CHANNEL_ID,
                "Calls and chat requests",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming calls and live chat requests."
                setShowBadge(false)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            }
            // Creating a channel whose id already exists keeps the user's changed settings, so
            // this can run before every post.
            manager.createNotificationChannel(messageChannel)
            manager.createNotificationChannel(requestChannel)
        }
    }

    fun showMessageNotification(
        context: Context,
        request: IncomingChatRequest,
        unreadCount: Int,
        previewText: String = "",
        titleOverride: String = ""
    ) {
        val senderName = request.senderName.ifBlank { "Someone" }
        // The preview appears only for a single unread message. For example, unreadCount 3 gives
        // the count text even when previewText is set, and a count of 0 or 1 with a blank preview
        // gives the generic prompt.
        val body = when {
            previewText.isNotBlank() && unreadCount <= 1 -> previewText
            unreadCount > 1 -> "You now have $unreadCount unread messages in Weltazo Chat."
            else -> "Open Weltazo Chat to read the new message."
        }
        val title = titleOverride.ifBlank { "$senderName sent a message" }
        val notification = NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(contentIntent(context, request.friendshipId))
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setGroup(MESSAGE_NOTIFICATION_GROUP)
            .setNumber(unreadCount.coerceAtLeast(1))
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        // Friendship 7 maps to ("message-7", 9207), so a newer message in the same conversation
        // replaces the old notification. Because of setOnlyAlertOnce(false), that replacement
        // alerts again.
        NotificationManagerCompat.from(context).notify(
            messageNotificationTag(request.friendshipId),
            messageNotificationId(request.friendshipId),
            notification
        )
    }

    fun showRequestNotification(
        context: Context,
        request: IncomingChatRequest,
        titleOverride: String = "",
        bodyOverride: String = ""
    ) {
        // An explicit titleOverride wins. Otherwise each known kind gets its own title, and any
        // other kind, "request" included, falls back to the chat-request title.
        val title = titleOverride.ifBlank {
            when (request.kind) {
                "video_call" -> "Incoming video call"
                "screen_share" -> "Incoming screen share"
                "audio_call" -> "Incoming phone call"
                else -> "Incoming chat request"
            }
        }
        val senderName = request.senderName.ifBlank { "Someone" }
        val body = bodyOverride.ifBlank { "$senderName wants to connect on Weltazo Chat." }
        val notification = NotificationCompat.Builder(context, REQUEST_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(
                if (request.kind == "audio_call" || request.kind == "video_call") {
                    // Only audio and video calls are categorised as calls; screen shares and chat
                    // requests count as social.
                    NotificationCompat.CATEGORY_CALL
                } else {
                    NotificationCompat.CATEGORY_SOCIAL
                }
            )
            .setContentIntent(contentIntent(context, request.friendshipId))
            .setAutoCancel(true)
            .build()
        // These notifications are keyed by request id rather than friendship id, so each new
        // request gets its own notification: request 42 maps to ("request-42", 10142). The tap
        // still opens the request's conversation.
        NotificationManagerCompat.from(context).notify(
            requestNotificationTag(request.id),
            requestNotificationId(request.id),
            notification
        )
    }

    /**
     * Posts or removes the summary for the message group; a count of zero or below cancels it.
     */
    fun syncUnreadSummary(context: Context, unreadCount: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        if (unreadCount <= 0) {
            notificationManager.cancel(MESSAGE_SUMMARY_NOTIFICATION_TAG, MESSAGE_SUMMARY_NOTIFICATION_ID)
            return
        }

        val summaryBody = if (unreadCount == 1) {
            "You have 1 unread message."
        } else {
            "You have $unreadCount unread messages."
        }
        // GROUP_ALERT_CHILDREN keeps the summary silent while the child message notifications
        // alert, and setOnlyAlertOnce stops count updates from alerting again. Passing 0 to
        // contentIntent opens MainActivity without a friendship extra.
        val notification = NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("Weltazo Chat")
            .setContentText(summaryBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summaryBody))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(MESSAGE_NOTIFICATION_GROUP)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(contentIntent(context, 0))
            .setNumber(unreadCount)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        notificationManager.notify(
            MESSAGE_SUMMARY_NOTIFICATION_TAG,
            MESSAGE_SUMMARY_NOTIFICATION_ID,
            notification
        )
    }

    /**
     * Cancels only that conversation's message notification, using the same tag and id pair that
     * showMessageNotification posts under.
     */
    fun clearConversation(context: Context, friendshipId: Int) {
        NotificationManagerCompat.from(context).cancel(
            messageNotificationTag(friendshipId),
            messageNotificationId(friendshipId)
        )
    }

    /**
     * Removes the summary, then scans the app's active notifications and cancels each one in the
     * message group, which reaches every conversation without knowing its id. Request
     * notifications set no group, so they stay.
     */
    fun clearMessageNotifications(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(
            MESSAGE_SUMMARY_NOTIFICATION_TAG,
            MESSAGE_SUMMARY_NOTIFICATION_ID
        )
        manager.activeNotifications.forEach { active ->
            if (active.notification.group == MESSAGE_NOTIFICATION_GROUP) {
                notificationManager.cancel(active.tag, active.id)
            }
        }
    }

    /**
     * Cancels every notification this app has posted, messages and requests alike.
     */
    fun clearAll(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * A negative id is clamped to request code 0, which it then shares with the summary's intent.
     * For a shared code, FLAG_UPDATE_CURRENT lets the newest extras win.
     */
    private fun contentIntent(context: Context, friendshipId: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // An id of zero or below adds no extra, so the tap just opens the app.
            if (friendshipId > 0) {
                putExtra(EXTRA_NOTIFICATION_FRIENDSHIP_ID, friendshipId)
            }
        }
        // The friendship id doubles as request code so each conversation keeps its own PendingIntent.
        return PendingIntent.getActivity(
            context,
            friendshipId.coerceAtLeast(0),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * A negative id clamps to 0 and maps to 9200, yet the tag keeps the raw value ("message--3").
     * Ids from the two bases overlap once a friendship id reaches 900, but the "message-" and
     * "request-" tags keep those notifications apart, because Android matches tag and id together.
     */
    private fun messageNotificationId(friendshipId: Int): Int = MESSAGE_NOTIFICATION_ID_BASE + friendshipId.coerceAtLeast(0)

    private fun requestNotificationId(requestId: Int): Int = REQUEST_NOTIFICATION_ID_BASE + requestId.coerceAtLeast(0)

    private fun messageNotificationTag(friendshipId: Int): String = "message-$friendshipId"

    private fun requestNotificationTag(requestId: Int): String = "request-$requestId"
}
