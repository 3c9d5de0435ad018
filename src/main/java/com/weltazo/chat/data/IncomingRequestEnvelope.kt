/*
 * Holds one incoming request as a kotlinx.serialization class, with SerialName mapping snake_case
 * keys such as sender_id onto camelCase properties.
 */
package com.weltazo.chat.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to 0, 0L or an empty
 * string rather than failing.
 */
@Serializable
data class IncomingRequestEnvelope(
    val id: Int = 0,
    val kind: String = "",
    @SerialName("sender_id") val senderId: Int = 0,
    @SerialName("sender_name") val senderName: String = "",
    @SerialName("sender_photo_url") val senderPhotoUrl: String = "",
    @SerialName("friendship_id") val friendshipId: Int = 0,
    @SerialName("room_name") val roomName: String = "",
    @SerialName("expires_at") val expiresAt: Long = 0L,
)
