/*
 * Immutable value describing an incoming chat request: its sender, linked friendship, room and
 * expiry time.
 */
package com.weltazo.chat.data

data class IncomingChatRequest(
    val id: Int,
    val kind: String,
    val senderId: Int,
    val senderName: String,
    val senderPhotoUrl: String,
    val friendshipId: Int,
    val roomName: String,
    val expiresAt: Long
)
