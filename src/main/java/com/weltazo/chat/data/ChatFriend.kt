/*
 * Friend entry whose presence detail and label, unless passed, derive from online: true gives
 * "open" and "Online".
 */
package com.weltazo.chat.data

data class ChatFriend(
    val friendshipId: Int,
    val name: String,
    val subtitle: String,
    val online: Boolean,
    val avatarUrl: String,
    val presenceDetail: String = if (online) "open" else "offline",
    val presenceLabel: String = if (online) "Online" else "Offline",
    val unreadCount: Int = 0,
)
