/*
 * Decodes a message-list payload with kotlinx.serialization, mapping its snake_case JSON keys onto
 * the camelCase properties below.
 */
package com.weltazo.chat.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only friendship is required; an absent flag decodes as false and absent messages as an empty
 * list.
 */
@Serializable
data class MessagesResponse(
    val friendship: FriendshipEnvelope,
    @SerialName("replace_existing") val replaceExisting: Boolean = false,
    @SerialName("has_older") val hasOlder: Boolean = false,
    @SerialName("has_newer") val hasNewer: Boolean = false,
    val messages: List<MessageEnvelope> = emptyList(),
)
