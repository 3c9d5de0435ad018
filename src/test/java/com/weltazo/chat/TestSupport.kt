package com.weltazo.chat

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.weltazo.chat.data.WeltazoRepository
import org.robolectric.Shadows.shadowOf
import com.weltazo.chat.start.AppScreen
import com.weltazo.chat.stub.Community
import com.weltazo.chat.stub.CommunityServer
import okhttp3.HttpUrl.Companion.toHttpUrl

/** The in-process server stand-in, emptied so that each test starts from the seed. */
fun freshSite(): CommunityServer = CommunityServer.ensureRunning()!!.apply { reset() }

fun AppScreen.repository() = WeltazoRepository(activity)

fun AppScreen.state() = viewModel.uiState.value

/** The community the app has chosen, as the server stand-in holds it. */
fun AppScreen.community(site: CommunityServer): Community = site.community(state().serverUrl.toHttpUrl().host)

fun AppScreen.chooseCommunity(name: String) {
    type("Community name", name)
    tap("Save")
}

fun AppScreen.logIn(email: String, password: String) {
    type("Email or admin", email)
    type("Password", password)
    tap("Log in")
}

/** Starts the app, chooses the acme community and logs in as Anna, with her chats listed. */
fun signedIn(): AppScreen = AppScreen.launch().apply {
    chooseCommunity("acme")
    logIn("anna@example.org", "anna-secret")
    waitForText("Ben Ortiz")
}

/** The WebView that the screen shows, if any. */
fun AppScreen.webView(): WebView? {
    fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    return find(activity.window.decorView)
}

/** The notifications the app has posted and not cancelled. */
fun postedNotifications() = shadowOf(
    ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(NotificationManager::class.java)!!
).allNotifications
