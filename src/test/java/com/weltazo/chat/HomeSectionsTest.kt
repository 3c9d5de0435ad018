/*
 * Checks that each home section and each More entry loads the matching site page in a WebView. The
 * page must be on the same host as the chosen server, carry mobile_app=1, and have the session
 * cookie set for its URL. Back from a More page returns to the More list, and the Chat tab returns
 * to the friends list.
 */
package com.weltazo.chat

import android.net.Uri
import android.webkit.CookieManager
import com.weltazo.chat.start.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeSectionsTest {
    /**
     * Only the host is compared, so the scheme and port of serverUrl are not checked.
     */
    private fun AppScreen.assertShowsSitePage(path: String) {
        val url = shadowOf(webView()!!).lastLoadedUrl
        val uri = Uri.parse(url)
        assertEquals(Uri.parse(state().serverUrl).host, uri.host)
        assertEquals(path, uri.path)
        assertEquals("1", uri.getQueryParameter("mobile_app"))
        assertTrue(CookieManager.getInstance().getCookie(url).contains("weltazo_session="))
    }

    @Test
    fun eachHomeSectionAndMoreEntryOpensTheSitesPage() {
        freshSite()
        val screen = signedIn()
        screen.tap("Community")
        screen.assertShowsSitePage("/community")
        screen.tap("Members Exchange")
        screen.assertShowsSitePage("/market")
        screen.tap("More")
        mapOf("My connections" to "/connections", "Live lectures" to "/lectures", "Files" to "/files", "Calendar" to "/calendar")
            .forEach { (entry, path) ->
                screen.tap(entry)
                screen.assertShowsSitePage(path)
                screen.tap("Back")
                assertTrue(screen.shows("Live lectures"))
            }
        screen.tap("Chat")
        assertTrue(screen.shows("Ben Ortiz"))
    }
}
