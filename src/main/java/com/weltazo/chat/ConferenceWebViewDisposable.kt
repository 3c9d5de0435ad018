/*
 * Effect cleanup that disposes the stored WebView, then clears the reference and resets the close
 * flag.
 */
package com.weltazo.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import android.webkit.WebView

internal class ConferenceWebViewDisposable(
    private val activeWebView: MutableState<WebView?>,
    private val closeRequested: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        activeWebView.value.disposeConferenceWebView()
        // Clearing the reference after disposal stops later code from reaching the disposed view.
        activeWebView.value = null
        closeRequested.value = false
    }
}
