/*
 * Server reply to a call request, copied field by field from its response envelope.
 */
package com.weltazo.chat.data

data class VideoCallRequestResult(
    val requestId: Int,
    val roomName: String,
    val expiresAt: Long,
    val message: String
)
