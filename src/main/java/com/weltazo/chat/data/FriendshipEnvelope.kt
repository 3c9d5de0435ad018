/*
 * Serializable friendship record; every field has a default, so decoding succeeds when any key is
 * missing.
 */
package com.weltazo.chat.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendshipEnvelope(
    val id: Int = 0,
    @SerialName("friend_id") val friendId: Int = 0,
    @SerialName("friend_name") val friendName: String = "",
    @SerialName("friend_photo_url") val friendPhotoUrl: String = "",
    @SerialName("conversation_version") val conversationVersion: String = "",
    val status: String = "",
    @SerialName("timer_removed") val timerRemoved: Boolean = false,
)
