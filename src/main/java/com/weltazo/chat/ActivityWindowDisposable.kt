/*
 * Effect cleanup that clears the keep-screen-on flag from the activity's window; a null activity
 * or window makes it do nothing.
 */
package com.weltazo.chat

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ActivityWindowDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
