/*
 * Robolectric tests for the friends list and the conversation screen against a site stub: ordering
 * and unread counts, paging of older messages, conversation resets and sending. signedInAfter
 * seeds the server before login, so the first friends load already sees the seeded state. say
 * posts between two users through their shared friendship. Changes made to the community while the
 * app runs are done under its lock, as in dropNotices, so a half-finished change is never read.
 */
package com.weltazo.chat

import com.weltazo.chat.start.AppScreen
import com.weltazo.chat.stub.Community
import com.weltazo.chat.stub.CommunityServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var site: CommunityServer

    @Before
    fun site() {
        site = freshSite()
    }

    /**
     * Finds the friendship whose userIds are exactly these two users. first throws if they are not
     * friends.
     */
    private fun Community.say(from: String, to: String, body: String) {
        val sender = user(from)
        postMessage(sender, friendships.first { it.userIds == setOf(sender.id, user(to).id) }, body)
    }

    /** Drops the message notices, so that only the server's own counts reach the list. */
    private fun Community.dropNotices() = synchronized(this) { requests.removeAll { it.kind == "message" } }

    /** Anna's community with setUp done on the server before she logs in. */
    private fun signedInAfter(setUp: Community.() -> Unit): Pair<AppScreen, Community> {
        val screen = AppScreen.launch()
        screen.chooseCommunity("acme")
        val community = screen.community(site)
        // Seeding runs after the community is chosen but before login.
        community.setUp()
        screen.logIn("anna@example.org", "anna-secret")
        screen.waitForText("Ben Ortiz")
        return screen to community
    }

    @Test
    fun theListPutsOnlineFriendsFirstThenNamesWithUnreadCounts() {
        val (screen, community) = signedInAfter {
            // After touch this user is expected to be listed Online and first, ahead of the
            // offline friends, who follow in name order.
            touch(user("dora@example.org").id)
            say("ben@example.org", "anna@example.org", "Are you there?")
            say("ben@example.org", "anna@example.org", "Ping me")
            dropNotices()
        }
        val friends = screen.state().friends
        assertEquals(listOf("dora Lind", "Ben Ortiz", "Carla Admin"), friends.map { it.name })
        assertEquals(listOf("Online", "Offline", "Offline"), friends.map { it.presenceLabel })
        // The two messages from the second listed friend give an unread count of 2. It comes from
        // the server, since the notices were dropped.
        assertEquals(2, friends[1].unreadCount)
        assertTrue(screen.shows("Ping me"))

        community.say("admin", "anna@example.org", "New from Carla")
        community.dropNotices()
        // With its notice dropped too, the new message reaches the list only through a refresh.
        screen.tap("Refresh chats")
        screen.waitFor { screen.state().friends.first { it.name == "Carla Admin" }.unreadCount == 1 }
        assertTrue(screen.shows("New from Carla"))
    }

    @Test
    fun aLocallyRaisedUnreadCountSurvivesARefresh() {
        val (screen, community) = signedInAfter {}
        // These notices are kept, so the app raises the count locally to 3.
        repeat(3) { community.say("ben@example.org", "anna@example.org", "Note $it") }
        screen.waitFor { screen.state().friends.first { it.name == "Ben Ortiz" }.unreadCount == 3 }
        // Anna reads them elsewhere: the server now counts none unread.
        val friendship = community.friendshipOf(community.user("anna@example.org").id, 1)!!
        community.page(community.user("anna@example.org").id, friendship, 0, 0, "", 24)
        // After the server's count has fallen, a refresh is expected to keep the higher local
        // count of 3.
        screen.tap("Refresh chats")
        screen.waitFor { !screen.state().isRefreshingFriends }
        assertEquals(3, screen.state().friends.first { it.name == "Ben Ortiz" }.unreadCount)
    }

    @Test
    fun aConversationShowsTheNewestPageAndLoadsOlderOnesInPlace() {
        val (screen, community) = signedInAfter {
            (1..30).forEach { say(if (it % 2 == 0) "anna@example.org" else "ben@example.org", if (it % 2 == 0) "ben@example.org" else "anna@example.org", "msg %02d".format(it)) }
            dropNotices()
        }
        screen.tap("Ben Ortiz")
        // The first page holds the newest 24 of 30 messages, so it starts at msg 07 (30 - 24 + 1)
        // and older ones remain.
        screen.waitFor { screen.state().messages.size == 24 }
        assertTrue(screen.state().hasOlderMessages)
        assertEquals("msg 07", screen.state().messages.first().body)
        screen.waitForText("msg 30")

        // Reaching the top loads the remaining 6, making 30 with none older.
        screen.scrollToTop()
        screen.waitFor { screen.state().messages.size == 30 }
        assertFalse(screen.state().hasOlderMessages)
        screen.settle(100)
        // msg 07 must stay visible and msg 01 must not, so the list keeps its place instead of
        // jumping to the prepended messages.
        assertTrue(screen.shows("msg 07"))
        assertFalse(screen.shows("msg 01"))

        community.say("ben@example.org", "anna@example.org", "fresh from Ben")
        // While the chat is open, new messages are appended at the end.
        screen.waitFor { screen.state().messages.last().body == "fresh from Ben" }
        screen.tap("Back")
        assertTrue(screen.shows("Carla Admin"))
        assertEquals(null, screen.state().selectedFriend)
    }

    @Test
    fun aNewConversationVersionReplacesTheMessages() {
        val (screen, community) = signedInAfter {
            say("ben@example.org", "anna@example.org", "old one")
        }
        screen.tap("Ben Ortiz")
        screen.waitForText("old one")
        val friendship = community.friendships.first()
        // Clearing the server's messages and changing conversationVersion together under the lock
        // forms one reset. The next message must then replace the list rather than extend it.
        synchronized(community) {
            community.messages.clear()
            friendship.conversationVersion = "2"
        }
        community.say("ben@example.org", "anna@example.org", "after the reset")
        screen.waitFor { screen.state().messages.map { it.body } == listOf("after the reset") }
    }

    @Test
    fun sendingAddsTheMessageAndABlankDraftSendsNothing() {
        val (screen, community) = signedInAfter {}
        screen.tap("Ben Ortiz")
        screen.waitFor { !screen.state().isLoadingConversation }
        // A whitespace-only draft is expected to be ignored: after a short wait the server holds
        // no message.
        screen.type("Message", "   ")
        screen.tap("Send")
        screen.wait(0.3)
        assertTrue(community.messages.isEmpty())

        screen.type("Message", "Hello Ben")
        screen.tap("Send")
        screen.waitFor { screen.state().messages.any { it.body == "Hello Ben" && it.isOwn } }
        assertEquals("Hello Ben", community.messages.single().body)
        // A successful send clears the draft.
        assertEquals("", screen.state().draftMessage)
    }
}
