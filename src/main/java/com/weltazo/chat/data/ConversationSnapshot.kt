/*
 * Batch of friendship messages with flags for replacement and older/newer paging.
 */
package com.weltazo.chat.data

data class ConversationSnapshot(
    val friendship: FriendshipInfo,
    val messages: List<ChatMessage>,
    val replaceExisting: Boolean,
    val hasOlder: Boolean,
    val hasNewer: Boolean,
)
