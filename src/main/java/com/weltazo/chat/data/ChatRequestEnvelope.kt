/*
 * Serializable wire model of a chat request response, mapping snake_case keys such as request_id
 * onto camelCase properties.
 */
package com.weltazo.chat.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the payload decode as empty strings, zero or a
 * null friendship.
 */
@Serializable
data class ChatRequestEnvelope(
    val status: String = "",
    val message: String = "",
    @SerialName("request_id") val requestId: Int = 0,
    @SerialName("request_kind") val requestKind: String = "",
    @SerialName("room_name") val roomName: String = "",
    @SerialName("expires_at") val expiresAt: Long = 0L,
    val friendship: FriendshipEnvelope? = null,
)
