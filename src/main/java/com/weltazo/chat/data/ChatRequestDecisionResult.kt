/*
 * Immutable result pairing a status, message, request kind and room with an optional friendship.
 */
package com.weltazo.chat.data

data class ChatRequestDecisionResult(
    val status: String,
    val message: String,
    val requestKind: String,
    val roomName: String,
    val friendship: FriendshipInfo?,
)
