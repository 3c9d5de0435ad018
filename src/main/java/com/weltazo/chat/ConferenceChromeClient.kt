/*
 * Chrome client for the conference WebView. It forwards page permission requests to a handler held
 * in State and drops a pending request when the page cancels it. It also turns certain console
 * messages into a conference error.
 */
package com.weltazo.chat

import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ConferenceChromeClient(
    private val permissionRequestHandler: State<(PermissionRequest) -> Unit>,
    private val pendingPermissionRequest: MutableState<PermissionRequest?>,
    private val closeRequested: MutableState<Boolean>,
    private val conferenceError: MutableState<String?>
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        permissionRequestHandler.value(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // Only the request that is currently pending is cleared, so cancelling a different request
        // leaves the pending one in place.
        if (pendingPermissionRequest.value == request) {
            pendingPermissionRequest.value = null
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = consoleMessage.message().trim()
        // The match is a case-insensitive substring check on the trimmed text; for example,
        // "Error: Call setup failed." matches and is stored as-is.
        if (
            message.contains("call setup failed", ignoreCase = true) ||
            message.contains("camera or microphone access was blocked", ignoreCase = true)
        ) {
            closeRequested.value = false
            conferenceError.value = message
        }
        // Returning the superclass result keeps the default console handling.
        return super.onConsoleMessage(consoleMessage)
    }
}
