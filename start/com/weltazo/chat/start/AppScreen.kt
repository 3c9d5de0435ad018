package com.weltazo.chat.start

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.weltazo.chat.ChatViewModel
import com.weltazo.chat.MainActivity
import com.weltazo.chat.stub.AndroidKeyStoreStandIn
import com.weltazo.chat.stub.CommunityServer
import java.io.File
import java.time.Duration
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part of a run under Robolectric: the device keystore stand-in, the server stand-in,
 * WorkManager's start-up provider, then MainActivity, and a reader of its Compose screens that
 * types, taps and waits as a person would.
 */
class AppScreen private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val viewModel: ChatViewModel get() = ViewModelProvider(activity, ChatViewModel.factory(activity))[ChatViewModel::class.java]

    /** Each visible text, content description and field value, from the front window back. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun tap(label: String) {
        val node = nodes().firstOrNull { label in labels(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("Nothing to tap named \"$label\" on ${texts()}")
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    fun type(label: String, text: String) {
        val node = nodes().firstOrNull { label in labels(it) && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("No field named \"$label\" on ${texts()}")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle()
    }

    /** Scrolls the first scrollable list to its top, as a reader's swipe would. */
    fun scrollToTop() {
        nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config[SemanticsActions.ScrollToIndex].action?.invoke(0)
        settle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Lets the app's clock and its network calls run until condition holds. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows ${texts()}" }
            settle(100)
            Thread.sleep(15)
        }
    }

    fun waitForText(text: String) = waitFor { shows(text) }

    /** Runs the app for that long, its clock in step with the real one. */
    fun wait(seconds: Double) {
        repeat((seconds * 10).toInt()) {
            settle(100)
            Thread.sleep(100)
        }
    }

    /** Runs the app's clock on by millis, then lays out every Compose window as a frame would. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(millis))
        roots().forEach { it.measureAndLayoutForTest() }
        looper.idle()
        mapCommunityHost()
    }

    fun screenshot(path: String) {
        File(path).absoluteFile.parentFile?.mkdirs()
        File(path).outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private var mappedHost: String? = null

    /** The chosen community's host name resolves to the server stand-in too (once per new host). */
    private fun mapCommunityHost() {
        val host = viewModel.uiState.value.serverUrl.toHttpUrlOrNull()?.host ?: return
        if (host != mappedHost) {
            CommunityServer.mapHost(host)
            mappedHost = host
        }
    }

    private fun labels(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun nodes(): List<SemanticsNode> = roots().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    private fun roots(): List<ViewRootForTest> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.reversed().mapNotNull { global.getRootView(it) }.flatMap { composeRoots(it) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }

    companion object {
        /** Starts the host's parts and MainActivity; the server stand-in starts unless one runs. */
        fun launch(intent: Intent? = null): AppScreen {
            AndroidKeyStoreStandIn.install()
            CommunityServer.ensureRunning()
            if (!WorkManager.isInitialized()) {
                Robolectric.setupContentProvider(InitializationProvider::class.java, "com.weltazo.chat.androidx-startup")
            }
            return AppScreen(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).apply { settle() }
        }
    }
}
