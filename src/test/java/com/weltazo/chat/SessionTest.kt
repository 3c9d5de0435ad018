/*
 * Tests login, logout and session expiry against the site stub, and how the session is stored on
 * the device. The repository reads the cookie back as weltazo_session=<token>, but the value kept
 * in the app's preferences must not contain the token. Texts shown for failed logins are the
 * site's answers.
 */
package com.weltazo.chat

import android.content.Context
import com.weltazo.chat.start.AppScreen
import com.weltazo.chat.stub.CommunityServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var site: CommunityServer

    @Before
    fun site() {
        site = freshSite()
    }

    @Test
    fun logInKeepsTheSessionEncryptedAndRemembersTheEmail() {
        val screen = signedIn()
        val community = screen.community(site)
        val token = community.sessions.keys.single()
        assertTrue(screen.state().isLoggedIn)
        assertEquals("weltazo_session=$token", screen.repository().currentSessionCookie())
        // Exactly one preferences entry holds a tenant's session cookie, and its text must not
        // include the raw token.
        val stored = screen.activity.getSharedPreferences("weltazo_android_prefs", Context.MODE_PRIVATE).all
            .filterKeys { it.startsWith("session_cookie_tenant_") }.values.single().toString()
        assertFalse(stored.contains(token))
        assertEquals("anna@example.org", screen.repository().currentLastLoginEmail())
        // The presence heartbeat has reached the server.
        assertTrue(community.isOnline(community.user("anna@example.org").id))
    }

    @Test
    fun aWrongPasswordShowsTheSitesReason() {
        val screen = AppScreen.launch()
        screen.chooseCommunity("acme")
        screen.logIn("anna@example.org", "wrong")
        screen.waitForText("Invalid email or password.")
        assertFalse(screen.state().isLoggedIn)
    }

    @Test
    fun emptyFieldsShowWhatTheSiteAnswers() {
        val screen = AppScreen.launch()
        screen.chooseCommunity("acme")
        screen.tap("Log in")
        // The text shown is the site's reply to the empty login.
        screen.waitForText("Please enter your email and password.")
    }

    @Test
    fun anExpiredSessionBringsBackTheLoginScreen() {
        val screen = signedIn()
        // Clearing the server's sessions makes the stored session unknown to the server. The next
        // refresh must drop it locally and show the login screen with the expiry message.
        screen.community(site).sessions.clear()
        screen.tap("Refresh")
        screen.waitForText("Your session expired. Please log in again.")
        assertTrue(screen.shows("Log in"))
        assertFalse(screen.repository().hasSession())
    }

    @Test
    fun logOutEndsTheSessionOnTheServer() {
        val screen = signedIn()
        screen.tap("Log out")
        screen.waitFor { screen.shows("Log in") }
        // Logging out must remove the session on the server as well as on the device.
        assertTrue(screen.community(site).sessions.isEmpty())
        assertFalse(screen.repository().hasSession())
    }
}
