/*
 * Robolectric tests for push handling: registering a new messaging token with the server, falling
 * back to background sync work when no token can be fetched, posting notifications for pushes, and
 * opening a chat from a tapped notification. push builds a RemoteMessage from a data map and hands
 * it to a freshly set up messaging service through onMessageReceived. Whether a push posts
 * anything depends on the foreground flag set through the repository.
 */
package com.weltazo.chat

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.weltazo.chat.data.WeltazoRepository
import com.weltazo.chat.start.AppScreen
import com.weltazo.chat.stub.CommunityServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushAndNotificationTest {
    private lateinit var site: CommunityServer
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun site() {
        site = freshSite()
    }

    /**
     * Each call sets up a new service instance, so only state kept outside the service carries
     * over between pushes.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.setupService(WeltazoFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("app").setData(data).build())

    @Test
    fun aNewTokenIsRegisteredWithTheServer() {
        val screen = signedIn()
        // The token is passed with spaces around it. The registration must hold it trimmed, and
        // the logged token_prefix is its first 16 characters.
        Robolectric.setupService(WeltazoFirebaseMessagingService::class.java).onNewToken(" token-abcdefghijklmnopqrstuvwxyz ")
        val community = screen.community(site)
        val registration = community.pushRegistrations.single()
        assertEquals("token-abcdefghijklmnopqrstuvwxyz", registration.token)
        assertEquals("android", registration.platform)
        assertEquals("1.48", registration.appVersion)
        assertTrue(community.diagnostics.any { it["event"] == "client-token-register-success" && it["token_prefix"] == "token-abcdefghij" })
        assertTrue(screen.repository().hasRegisteredPushToken())
    }

    @Test
    fun withoutAPushTokenTheAppFallsBackToBackgroundSync() {
        val screen = signedIn()
        screen.waitFor { screen.community(site).diagnostics.any { it["event"] == "client-token-fetch-failed" } }
        val work = WorkManager.getInstance(context)
        // Once the token fetch has failed, both unique works must have been enqueued.
        assertTrue(work.getWorkInfosForUniqueWork("weltazo-background-sync").get().isNotEmpty())
        assertTrue(work.getWorkInfosForUniqueWork("weltazo-background-sync-now").get().isNotEmpty())
    }

    @Test
    fun pushesShowTheirNotificationsOnlyInTheBackground() {
        val message = mapOf(
            "push_type" to "message", "sender_name" to "Ben Ortiz", "notification_friendship_id" to "1",
            "notification_body" to "See you at six", "unread_count" to "1",
        )
        push(message)
        // A message push posts the message body and a second notification with the unread total
        // taken from unread_count.
        assertTrue(postedNotifications().any { it.extras.getString("android.text") == "See you at six" })
        assertTrue(postedNotifications().any { it.extras.getString("android.text") == "You have 1 unread message." })

        push(mapOf("push_type" to "request", "request_kind" to "video_call", "request_id" to "7", "sender_name" to "Ben Ortiz"))
        assertTrue(postedNotifications().any { it.extras.getString("android.title") == "Incoming video call" })

        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A new repository on the app context sets the foreground flag, and the same message then
        // posts nothing.
        WeltazoRepository(context).setAppInForeground(true)
        push(message)
        assertTrue(postedNotifications().isEmpty())
    }

    @Test
    fun aTappedNotificationOpensItsChatOnceAndThePermissionIsAsked() {
        signedIn()
        // Here the friendship id is passed as an Int extra.
        val intent = Intent(context, MainActivity::class.java).putExtra(EXTRA_NOTIFICATION_FRIENDSHIP_ID, 1)
        val screen = AppScreen.launch(intent)
        screen.waitFor { screen.state().activeFriendship?.id == 1 }
        assertEquals("Ben Ortiz", screen.state().selectedFriend?.name)
        // Opening from the notification also asks for POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.toList())

        screen.tap("Back")
        // This time the id arrives as a String, so both extra types must be read.
        screen.controller.newIntent(Intent(context, MainActivity::class.java).putExtra(EXTRA_NOTIFICATION_FRIENDSHIP_ID, "2"))
        screen.waitFor { screen.state().activeFriendship?.id == 2 }
        assertEquals("Carla Admin", screen.state().selectedFriend?.name)
        // Carla was listed, so her chat opened at once and a later refresh leaves it as it is.
        screen.type("Message", "Draft for Carla")
        screen.tap("Refresh")
        screen.waitFor { !screen.state().isRefreshingFriends }
        assertEquals("Draft for Carla", screen.state().draftMessage)
    }
}
