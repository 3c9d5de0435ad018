/*
 * Chat message with attachment fields, string timestamps, and seen and own flags; no field has a
 * default.
 */
package com.weltazo.chat.data

data class ChatMessage(
    val id: Int,
    val body: String,
    val messageKind: String,
    val attachmentUrl: String,
    val attachmentOriginalName: String,
    val attachmentIsImage: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val seenAt: String,
    val isSeen: Boolean,
    val isOwn: Boolean,
)
