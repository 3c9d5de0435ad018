/*
 * Robolectric tests for requests that other users send while the app is open: incoming calls, chat
 * requests and message notices, and the ring and alert sounds they start. The site stub queues a
 * request from one fixed friend; the app picks it up, shows it and reports a status back to the
 * server. A create listener records every MediaPlayer with its shadow, so the tests can count
 * sounds and check whether a player loops or has ended.
 */
package com.weltazo.chat

import android.Manifest
import android.media.MediaPlayer
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.weltazo.chat.start.AppScreen
import com.weltazo.chat.stub.Community
import com.weltazo.chat.stub.CommunityServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class IncomingTest {
    private lateinit var site: CommunityServer
    private val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()

    @Before
    fun setUp() {
        site = freshSite()
        // Every data source gets media info, so the shadow player can prepare and play. The
        // listener appends each new player in order, so players.last() is always the newest.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
    }

    /**
     * Queues a request of the given kind from the fixed sender through the first friendship. room
     * stays empty for kinds that are not calls.
     */
    private fun Community.fromBen(kind: String, room: String = "") =
        queueRequest(kind, user("ben@example.org"), friendships.first(), room)

    @Test
    fun anAcceptedVideoCallOpensTheIncomingConferenceLayout() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val screen = signedIn()
        val request = screen.community(site).fromBen("video_call", "room-call")
        screen.waitForText("Ben Ortiz wants to connect with you.")
        assertTrue(screen.shows("Video call"))
        // The ring for a call is expected to loop until it is answered.
        assertTrue(players.last().first.isLooping)
        screen.tap("Accept")
        screen.waitFor { screen.webView() != null }
        val uri = Uri.parse(shadowOf(screen.webView()!!).lastLoadedUrl)
        assertEquals("1", uri.getQueryParameter("mobile_incoming"))
        assertEquals("room-call", uri.getQueryParameter("room"))
        // Accepting reports accepted to the server and ends the ring player, which reaches END
        // once released.
        assertEquals("accepted", request.status)
        assertEquals(ShadowMediaPlayer.State.END, players.last().second.state)
    }

    @Test
    fun notNowDeclinesTheCallOnTheServer() {
        val screen = signedIn()
        val request = screen.community(site).fromBen("audio_call", "room-phone")
        screen.waitForText("Phone call")
        screen.tap("Not now")
        screen.waitForText("Request declined.")
        assertEquals("declined", request.status)
        assertNull(screen.state().incomingRequest)
    }

    @Test
    fun aChatThatFailsToLoadLeavesIncomingCallsComing() {
        val screen = signedIn()
        // A chat that the server does not have.
        screen.viewModel.openConversation(screen.state().friends.first().copy(friendshipId = 99))
        screen.waitFor { screen.state().chatError != null }
        screen.community(site).fromBen("audio_call", "room-phone")
        screen.waitFor { screen.state().incomingRequest?.kind == "audio_call" }
    }

    @Test
    fun anAcceptedChatRequestOpensThatChat() {
        val screen = signedIn()
        screen.community(site).fromBen("request")
        screen.waitForText("Chat request")
        screen.tap("Accept")
        screen.waitFor { screen.state().activeFriendship != null }
        assertEquals("Ben Ortiz", screen.state().selectedFriend?.name)
        assertTrue(screen.shows("Message"))
    }

    @Test
    fun aMessageNoticeRaisesUnreadOnceAndPlaysTheSoundOnceAlsoAfterARecreation() {
        val screen = signedIn()
        val community = screen.community(site)
        val notice = community.fromBen("message")
        screen.waitFor { screen.state().friends.first { it.name == "Ben Ortiz" }.unreadCount == 1 }
        assertEquals(1, players.size)
        // A message notice plays a one-shot sound, not a looping ring.
        assertTrue(!players.single().first.isLooping)
        // The same notice handed out again is not counted again.
        synchronized(community) { notice.status = "pending" }
        screen.waitFor { notice.status == "delivered" }
        screen.wait(0.5)
        assertEquals(1, screen.state().friends.first { it.name == "Ben Ortiz" }.unreadCount)
        assertEquals(1, players.size)
        // A recreated activity does not play it again; a new notice after it does.
        screen.controller.recreate()
        screen.wait(0.5)
        assertEquals(1, players.size)
        community.fromBen("message")
        screen.waitFor { players.size == 2 }
    }

    @Test
    fun aNoticeForTheOpenChatIsNotCounted() {
        val screen = signedIn()
        screen.tap("Ben Ortiz")
        screen.waitFor { screen.state().activeFriendship != null }
        // For the chat that is open, a notice must leave the alert token unchanged and the unread
        // count at 0.
        val token = screen.state().messageAlertToken
        val notice = screen.community(site).fromBen("message")
        screen.waitFor { notice.status == "delivered" }
        screen.wait(0.5)
        assertEquals(0, screen.state().friends.first { it.name == "Ben Ortiz" }.unreadCount)
        assertEquals(token, screen.state().messageAlertToken)
    }
}
