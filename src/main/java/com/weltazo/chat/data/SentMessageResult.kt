/*
 * Holds the model forms of a friendship and a message, produced by toModel.
 */
package com.weltazo.chat.data

data class SentMessageResult(
    val friendship: FriendshipInfo,
    val message: ChatMessage,
)
