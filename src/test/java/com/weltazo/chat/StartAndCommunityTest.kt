/*
 * Drives MainActivity through AppScreen's reader of Compose screens to check the community dialog:
 * it opens on first start, saving a name shows the label and server that the repository derives,
 * Cancel closes it only once a community exists, a recent entry is removed only after confirmation
 * and can be picked again, and a switch while logged in ends the session. Each test begins from
 * the seeded server state that freshSite restores.
 */
package com.weltazo.chat

import android.app.NotificationManager
import com.weltazo.chat.start.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndCommunityTest {
    @Before
    fun site() {
        freshSite()
    }

    @Test
    fun firstStartOpensTheCommunityDialogWithChannelsMade() {
        val screen = AppScreen.launch()
        assertTrue(screen.shows("Community name"))
        assertTrue(screen.shows("Iconic Communities"))
        val manager = screen.activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel("weltazo_messages"))
        assertNotNull(manager.getNotificationChannel("weltazo_requests"))
    }

    @Test
    fun savingACommunityShowsItsLabelAndServerAsTheRepositoryComputesThem() {
        val screen = AppScreen.launch()
        screen.chooseCommunity("acme")
        // A fresh WeltazoRepository reads what the app stored, so the assertions below follow the
        // repository's own label and URL rules rather than fixed strings.
        val repository = screen.repository()
        assertFalse(screen.shows("Community name"))
        assertTrue(screen.shows(repository.currentCommunityLabel()))
        assertTrue(screen.shows(repository.currentServerUrl()))
        assertTrue(repository.currentServerUrl().endsWith(".community-chat.example"))
        assertEquals(listOf(repository.currentTenantSlug()), screen.state().recentTenants)
    }

    @Test
    fun cancelClosesTheDialogOnlyOnceACommunityIsSet() {
        val screen = AppScreen.launch()
        screen.tap("Cancel")
        assertTrue(screen.shows("Community name"))
        screen.chooseCommunity("acme")
        screen.tap("Change")
        assertTrue(screen.shows("Community name"))
        screen.tap("Cancel")
        assertFalse(screen.shows("Community name"))
        screen.tap("Community settings")
        assertTrue(screen.shows("Community name"))
    }

    @Test
    fun aRecentCommunityIsRemovedOnlyAfterConfirmation() {
        val screen = AppScreen.launch()
        screen.chooseCommunity("acme")
        screen.tap("Change")
        assertEquals(listOf(screen.repository().currentTenantSlug()), screen.state().recentTenants)
        screen.tap("Remove recent community")
        // shows matches substrings, and "Remove recent community" does not contain "Remove
        // community", so this check sees the confirmation and not the button that opened it.
        assertTrue(screen.shows("Remove community"))
        screen.tap("Cancel")
        assertFalse(screen.shows("Remove community"))
        assertEquals(1, screen.state().recentTenants.size)
        screen.tap("Remove recent community")
        screen.tap("Remove")
        assertEquals(emptyList<String>(), screen.state().recentTenants)
    }

    @Test
    fun pickingARecentCommunitySwitchesToIt() {
        val screen = AppScreen.launch()
        screen.chooseCommunity("acme")
        screen.tap("Change")
        screen.chooseCommunity("beta")
        val beta = screen.repository().currentTenantSlug()
        screen.tap("Change")
        val recent = screen.state().recentTenants
        assertTrue(recent.isNotEmpty())
        // tap needs a label equal to a node's whole text, so the slug itself must be on screen;
        // the last entry is expected to be the earlier community, not beta.
        screen.tap(recent.last())
        assertFalse(screen.state().isTenantDialogOpen)
        assertTrue(screen.repository().currentTenantSlug() != beta)
        assertTrue(screen.shows(screen.repository().currentCommunityLabel()))
    }

    @Test
    fun switchingCommunityWhileLoggedInAsksToLogInAgain() {
        val screen = signedIn()
        screen.tap("Community settings")
        screen.chooseCommunity("beta")
        assertTrue(screen.shows("Please log in again."))
        assertFalse(screen.state().isLoggedIn)
    }
}
