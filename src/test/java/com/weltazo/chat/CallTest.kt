/*
 * Robolectric tests for calls started from an open chat: the permission flow, the conference
 * page's URL and cookie, and the events the page sends back through its JavaScript bridge. Each
 * test starts from a fresh site stub, signs in and opens the first friend's chat, then drives the
 * app by tapping labels and waiting on state. Where permissions are granted before the call button
 * is tapped, the app already holds them and loads the page at once.
 */
package com.weltazo.chat

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import androidx.test.core.app.ApplicationProvider
import com.weltazo.chat.start.AppScreen
import com.weltazo.chat.stub.CommunityServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private lateinit var site: CommunityServer

    @Before
    fun site() {
        site = freshSite()
    }

    /**
     * Grants to the whole application, so later permission checks pass without a dialog.
     */
    private fun grant(vararg permissions: String) =
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(*permissions)

    private fun inChatWithBen(): AppScreen = signedIn().apply {
        tap("Ben Ortiz")
        waitFor { state().activeFriendship != null }
    }

    /**
     * Both permissions are granted before tapping, matching
     * requiredConferencePermissions("video"), so no request interrupts the call and the WebView
     * appears.
     */
    private fun inVideoCall(): AppScreen = inChatWithBen().apply {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        tap("Video call")
        waitFor { webView() != null }
    }

    /**
     * Calls the object the WebView registered under CONFERENCE_BRIDGE_NAME directly, as the page's
     * script would, then settles so the UI shows the result. The payload may be null or malformed.
     */
    private fun AppScreen.postEvent(payload: String?) {
        (shadowOf(webView()!!).getJavascriptInterface(CONFERENCE_BRIDGE_NAME) as ConferenceBridge).postEvent(payload)
        settle()
    }

    @Test
    fun aVideoCallOpensTheConferencePageWithTheSessionCookie() {
        val screen = inVideoCall()
        assertTrue(screen.shows("Video call with Ben Ortiz"))
        val url = shadowOf(screen.webView()!!).lastLoadedUrl
        val uri = Uri.parse(url)
        assertEquals("/conference", uri.path)
        assertEquals("video", uri.getQueryParameter("call_mode"))
        assertEquals("Video call", uri.getQueryParameter("title"))
        // The room in the page URL must be the one the server issued for this call's video_call
        // request.
        val request = screen.community(site).requests.single { it.kind == "video_call" }
        assertEquals(request.roomName, uri.getQueryParameter("room"))
        assertTrue(CookieManager.getInstance().getCookie(url).contains("weltazo_session="))
        // The screen is kept on while the conference is shown.
        assertTrue(screen.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // A conference-close event ends the call and returns to the chat with its message field.
        screen.postEvent("""{"type":"conference-close"}""")
        assertNull(screen.state().activeConference)
        assertTrue(screen.shows("Message"))
        // Closing the call must clear the keep-screen-on flag again.
        assertTrue(screen.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        // Polling of the open chat resumes after the call.
        screen.community(site).postMessage(screen.community(site).user("ben@example.org"), screen.community(site).friendships.first(), "after the call")
        screen.waitForText("after the call")
    }

    @Test
    fun aDeniedMicrophoneShowsGrantAccessUntilItIsGranted() {
        val screen = inChatWithBen()
        screen.tap("Phone call")
        screen.waitForText("Phone call with Ben Ortiz")
        // Only RECORD_AUDIO is asked for a phone call, matching
        // requiredConferencePermissions("audio"). The denial is fed back with the request code the
        // activity used.
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.settle()
        assertTrue(screen.shows("Grant access"))
        assertNull(screen.webView())

        // Once granted, tapping Grant access loads the page in audio mode without asking again.
        grant(Manifest.permission.RECORD_AUDIO)
        screen.tap("Grant access")
        val uri = Uri.parse(shadowOf(screen.webView()!!).lastLoadedUrl)
        assertEquals("audio", uri.getQueryParameter("call_mode"))
        assertEquals("Phone call", uri.getQueryParameter("title"))
    }

    @Test
    fun thePagesPermissionRequestIsGrantedOnceTheAppHasTheRightToIt() {
        val screen = inVideoCall()
        var granted: List<String>? = null
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.EMPTY
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>) {
                granted = resources.toList()
            }
            override fun deny() = Unit
        }
        // The page asks for camera and microphone. Since the app holds both, the chrome client is
        // expected to grant exactly the requested resources.
        shadowOf(screen.webView()!!).webChromeClient.onPermissionRequest(request)
        assertEquals(request.resources.toList(), granted)
    }

    @Test
    fun conferenceErrorsOfferRetryAndBackToChat() {
        val screen = inVideoCall()
        // A payload that is not JSON is expected to be ignored. The following error has no
        // message, so the generic setup failure text is shown.
        screen.postEvent("not json")
        screen.postEvent("""{"type":"conference-error"}""")
        assertTrue(screen.shows("Call setup failed."))
        screen.tap("Retry call")
        assertTrue(!screen.shows("Call setup failed."))
        // Retry hides the error and reloads the WebView exactly once.
        assertEquals(1, shadowOf(screen.webView()!!).reloadInvocations)

        // An error that carries a message shows that message instead of the generic text.
        screen.postEvent("""{"type":"conference-error","message":"Camera is busy"}""")
        assertTrue(screen.shows("Camera is busy"))
        screen.tap("Back to chat")
        assertNull(screen.state().activeConference)
        assertTrue(screen.shows("Ben Ortiz"))
    }
}
