/*
 * Holds one immutable snapshot of everything the chat screen shows: tenant setup, the login form,
 * the friends list, the open conversation with its paging flags, call start, incoming requests and
 * an active conference. Because it is a data class, each change is made by copying it with some
 * fields changed, and equality compares every field.
 */
package com.weltazo.chat

import com.weltazo.chat.data.ActiveConference
import com.weltazo.chat.data.ChatFriend
import com.weltazo.chat.data.ChatMessage
import com.weltazo.chat.data.FriendshipInfo
import com.weltazo.chat.data.IncomingChatRequest

/**
 * Only serverUrl has no default, so it must be given at construction; every other field starts
 * empty, false, null or zero.
 */
data class ChatUiState(
    val serverUrl: String,
    val tenantInput: String = "",
    val tenantLabel: String = "",
    val recentTenants: List<String> = emptyList(),
    val isTenantInitialized: Boolean = false,
    val isTenantDialogOpen: Boolean = false,
    val email: String = "",
    val password: String = "",
    val isLoggedIn: Boolean = false,
    val isSubmittingLogin: Boolean = false,
    val isRefreshingFriends: Boolean = false,
    val loginError: String? = null,
    val friendsError: String? = null,
    val chatError: String? = null,
    val friends: List<ChatFriend> = emptyList(),
    val selectedFriend: ChatFriend? = null,
    val activeFriendship: FriendshipInfo? = null,
    val messages: List<ChatMessage> = emptyList(),
    val draftMessage: String = "",
    val isLoadingConversation: Boolean = false,
    val isLoadingOlderMessages: Boolean = false,
    val hasOlderMessages: Boolean = false,
    val isSendingMessage: Boolean = false,
    val startingCallKind: String? = null,
    val incomingRequest: IncomingChatRequest? = null,
    val isRespondingIncomingRequest: Boolean = false,
    val activeConference: ActiveConference? = null,
    val messageAlertToken: Long = 0L
)
