/*
 * Decodes a payload holding one message and its friendship envelope.
 */
package com.weltazo.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val friendship: FriendshipEnvelope,
    val message: MessageEnvelope,
)
