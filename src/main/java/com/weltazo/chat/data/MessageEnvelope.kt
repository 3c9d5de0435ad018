/*
 * Models one chat message decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * properties; each property has a default, so an absent key yields zero, empty text, "text" or
 * false instead of a decoding error.
 */
package com.weltazo.chat.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamps stay unparsed strings, and an absent seen_at gives an empty string rather than null.
 */
@Serializable
data class MessageEnvelope(
    val id: Int = 0,
    val body: String = "",
    @SerialName("message_kind")
    val messageKind: String = "text",
    @SerialName("attachment_url")
    val attachmentUrl: String = "",
    @SerialName("attachment_original_name")
    val attachmentOriginalName: String = "",
    @SerialName("attachment_is_image")
    val attachmentIsImage: Boolean = false,
    @SerialName("created_at")
    val createdAt: String = "",
    @SerialName("updated_at")
    val updatedAt: String = "",
    @SerialName("seen_at")
    val seenAt: String = "",
    @SerialName("is_seen")
    val isSeen: Boolean = false,
    @SerialName("is_own")
    val isOwn: Boolean = false,
)
