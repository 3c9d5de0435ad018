package com.weltazo.chat

private const val OLDER_CHAT_PAGE_SIZE = 24
private const val NEW_MESSAGES_PAGE_SIZE = 40
private const val INITIAL_CHAT_PAGE_SIZE = 24
private const val MOBILE_PRESENCE_HEARTBEAT_INTERVAL_MS = 45_000L

/**
 * Only "audio_call" yields "audio"; every other kind, unknown ones included, becomes "video".
 */
internal fun callModeFromRequestKind(requestKind: String): String = when (requestKind) {
    "audio_call" -> "audio"
    else -> "video"
}

internal fun conferenceTitle(callMode: String, friendName: String): String {
    val label = if (callMode == "audio") "Phone call" else "Video call"
    // A blank name gives e.g. "Weltazo Phone call".
    return if (friendName.isBlank()) "Weltazo $label" else "$label with $friendName"
}
