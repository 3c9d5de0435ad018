package com.weltazo.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import android.webkit.WebView

/** The activity behind a context, unwrapping ContextWrappers; null when there is none. */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Android permissions a call needs: the microphone for audio, camera and microphone for video. */
internal fun requiredConferencePermissions(callMode: String): List<String> = when (callMode) {
    "audio" -> listOf(Manifest.permission.RECORD_AUDIO)
    "video" -> listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    else -> emptyList()
}

/**
 * Detaches and destroys a conference WebView. With clearPage, the call page is stopped and
 * replaced by a blank one first; a view whose renderer is gone is only detached and destroyed.
 */
internal fun WebView?.disposeConferenceWebView(clearPage: Boolean = true) {
    val webView = this ?: return
    runCatching {
        if (clearPage) {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.onPause()
        }
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }
}
