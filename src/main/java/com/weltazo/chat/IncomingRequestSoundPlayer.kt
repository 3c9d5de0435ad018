/*
 * Plays one sound at a time for an incoming item's kind, and keeps at most one MediaPlayer.
 * playForKind maps the kind to a sound key and leaves a player alone if it is already playing that
 * key; otherwise it stops the old sound and starts the new one. stop releases the player and
 * clears the key, and release simply calls stop.
 */
package com.weltazo.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

internal class IncomingRequestSoundPlayer(
    private val context: Context
) {
    private var mediaPlayer: MediaPlayer? = null
    private var activeSoundKey: String? = null

    fun playForKind(kind: String) {
        // "message" and "request" share the "notify" sound; an unmapped kind such as "text" gives
        // null, which stops any current sound and returns.
        val nextSoundKey = when (kind) {
            "message", "request" -> "notify"
            "audio_call", "video_call" -> "incoming_call"
            else -> null
        } ?: run {
            stop()
            return
        }

        // A second "video_call" while the ringtone loops returns here, so the ringtone does not
        // restart.
        if (activeSoundKey == nextSoundKey && mediaPlayer?.isPlaying == true) {
            return
        }

        stop()
        val resId = when (nextSoundKey) {
            "incoming_call" -> R.raw.incoming_call
            else -> R.raw.notify
        }
        // MediaPlayer.create can return null, and then no sound plays.
        mediaPlayer = MediaPlayer.create(context, resId)?.apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(
                        if (nextSoundKey == "incoming_call") {
                            AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                        } else {
                            AudioAttributes.USAGE_NOTIFICATION_EVENT
                        }
                    )
                    .build()
            )
            // Call sounds loop until stop is called; "notify" plays once, then its completion
            // listener releases the player.
            isLooping = nextSoundKey == "incoming_call"
            setVolume(1f, 1f)
            setOnCompletionListener {
                if (!isLooping) {
                    stop()
                }
            }
            start()
        }
        activeSoundKey = nextSoundKey
    }

    fun stop() {
        // The listener calls stop itself, so it is detached before the player is torn down.
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.let { player ->
            runCatching {
                if (player.isPlaying) {
                    player.pause()
                }
                player.seekTo(0)
            }
        }
        mediaPlayer?.release()
        mediaPlayer = null
        activeSoundKey = null
    }

    fun release() {
        stop()
    }
}
