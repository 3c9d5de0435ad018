/*
 * Effect cleanup that gives back audio focus by abandoning the stored focus request when the
 * effect leaves composition.
 */
package com.weltazo.chat

import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult

internal class AudioFocusDisposable(
    private val audioManager: AudioManager?,
    private val audioFocusRequest: AudioFocusRequest?
) : DisposableEffectResult {
    override fun dispose() {
        audioManager?.apply {
            // Any exception from abandoning focus is caught so disposal cannot throw; a null
            // manager or request skips the call.
            runCatching {
                audioFocusRequest?.let(this::abandonAudioFocusRequest)
            }
        }
    }
}
