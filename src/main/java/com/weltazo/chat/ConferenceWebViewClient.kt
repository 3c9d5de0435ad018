/*
 * Web view client that reports main-frame load failures and loss of the render process as
 * conference errors through shared Compose state.
 */
package com.weltazo.chat

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class ConferenceWebViewClient(
    private val closeRequested: MutableState<Boolean>,
    private val conferenceError: MutableState<String?>,
    private val activeWebView: MutableState<WebView?>
) : WebViewClient() {
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource failures are ignored, since only a main-frame failure means the call page
        // itself failed.
        if (request?.isForMainFrame == true) {
            closeRequested.value = false
            conferenceError.value = error?.description?.toString()?.takeIf { it.isNotBlank() } ?: "Call setup failed."
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        closeRequested.value = false
        // The stored reference is cleared so the dead view is no longer reachable through shared
        // state.
        activeWebView.value = null
        conferenceError.value = if (detail?.didCrash() == true) {
            "The call engine crashed. Please rejoin the call."
        } else {
            "The call was interrupted. Please rejoin the call."
        }
        view.disposeConferenceWebView(false)
        // Returning true tells WebView the app handled the loss, so the app process is not killed
        // along with the renderer.
        return true
    }
}
