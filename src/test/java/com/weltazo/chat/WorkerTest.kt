/*
 * Runs ChatNotificationWorker directly against the in-process server to check what it does with a
 * live session, a revoked one and none at all. inBackgroundWithNews logs Anna in, sends the app to
 * the background and leaves an unread message and a pending video call from Ben. Each test then
 * reads Robolectric's record of posted notifications and WorkManager's unique periodic work.
 */
package com.weltazo.chat

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.weltazo.chat.data.WeltazoRepository
import com.weltazo.chat.start.AppScreen
import com.weltazo.chat.stub.Community
import com.weltazo.chat.stub.CommunityServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkerTest {
    private lateinit var site: CommunityServer
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun site() {
        site = freshSite()
    }

    /**
     * doWork is called at once under runBlocking, so WorkManager's scheduling and constraints play
     * no part.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<ChatNotificationWorker>(context).build().doWork() }

    /** Anna logged in and the app left to the background, with a message and a call from Ben pending. */
    private fun inBackgroundWithNews(): Community {
        val screen = signedIn()
        screen.controller.pause().stop()
        val community = screen.community(site)
        val ben = community.user("ben@example.org")
        community.postMessage(ben, community.friendships.first(), "Are you free?")
        // postMessage also queued a message notice, which nextIncoming would hand out first as the
        // older request; removing it lets the call come first, while the message still counts as
        // unread because its seenAt stays null.
        community.requests.removeAll { it.kind == "message" }
        // The call expires 60 seconds from now, so the worker must run before then.
        community.queueRequest("video_call", ben, community.friendships.first(), "room-late")
        return community
    }

    @Test
    fun withASessionTheWorkerPostsWhatIsPending() {
        inBackgroundWithNews()
        // Clears anything posted before the worker runs, so only the worker's notifications are
        // checked.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(postedNotifications().any { it.extras.getString("android.title") == "Incoming video call" })
        assertTrue(postedNotifications().any { it.extras.getString("android.text") == "You have 1 unread message." })
    }

    @Test
    fun aRevokedSessionClearsNotificationsAndCancelsTheWork() {
        val community = inBackgroundWithNews()
        runWorker()
        assertTrue(postedNotifications().isNotEmpty())
        // With every session gone, the server answers each API call with 401.
        community.sessions.clear()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(postedNotifications().isEmpty())
        assertFalse(WeltazoRepository(context).hasSession())
        val periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork("weltazo-background-sync").get()
        assertTrue(periodic.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun withoutASessionTheWorkerOnlyClearsUp() {
        AppScreen.launch()
        ChatNotificationController.syncUnreadSummary(context, 2)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(postedNotifications().isEmpty())
    }
}
