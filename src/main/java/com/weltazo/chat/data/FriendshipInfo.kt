/*
 * Immutable value holding one friend's identity, photo, conversation version, status and timer
 * flag.
 */
package com.weltazo.chat.data

data class FriendshipInfo(
    val id: Int,
    val friendId: Int,
    val friendName: String,
    val friendPhotoUrl: String,
    val conversationVersion: String,
    val status: String,
    val timerRemoved: Boolean
)
