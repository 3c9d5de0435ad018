/*
 * Receives events that page script posts through a JavaScript interface and turns them into
 * Compose state changes. A close event runs the back callback, and an error event stores a
 * message. Context and back callback are read from State on each call, so the latest values are
 * used.
 */
package com.weltazo.chat

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal class ConferenceBridge(
    private val latestContext: State<Context>,
    private val closeRequested: MutableState<Boolean>,
    private val latestOnBack: State<() -> Unit>,
    private val conferenceError: MutableState<String?>
) {
    // Called from the page's JavaScript; the handling is moved onto the UI thread.
    @JavascriptInterface
    fun postEvent(payload: String?) {
        // With no activity found, the event is dropped because there is no UI thread to hand it
        // to.
        val activity = latestContext.value.findActivity() ?: return
        activity.runOnUiThread {
            // Null or malformed JSON gives a null event and an empty type, which matches no branch
            // and is ignored.
            val event = runCatching { JSONObject(payload.orEmpty()) }.getOrNull()
            val type = event?.optString("type").orEmpty()
            when (type) {
                "conference-close" -> {
                    closeRequested.value = false
                    latestOnBack.value.invoke()
                }
                "conference-error" -> {
                    closeRequested.value = false
                    // A missing or blank message falls back to the generic text.
                    conferenceError.value = event?.optString("message")
                        ?.takeIf { it.isNotBlank() }
                        ?: "Call setup failed."
                }
            }
        }
    }
}
