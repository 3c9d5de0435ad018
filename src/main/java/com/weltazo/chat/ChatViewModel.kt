/*
 * Holds the chat screen's state in one StateFlow and updates it from a repository. It covers
 * tenant choice, login, the friend list, one open conversation, calls and incoming requests. Each
 * UI action reads the current state, launches a coroutine in viewModelScope and writes the
 * repository result back with update. Three loops share the view model: a 3-second message poll
 * for the open chat, a 1.5-second incoming-request poll and a 45-second presence heartbeat. They
 * start after login or a tenant switch and stop for a call, logout, tenant change or expired
 * session. An AuthenticationException from the chat, friend, request and call paths goes to
 * handleRepositoryFailure, which resets everything to the login screen; a failed login shows its
 * own message instead.
 */
package com.weltazo.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.weltazo.chat.data.ActiveConference
import com.weltazo.chat.data.AuthenticationException
import com.weltazo.chat.data.ChatFriend
import com.weltazo.chat.data.IncomingChatRequest
import com.weltazo.chat.data.WeltazoRepository
import com.weltazo.chat.data.registerPushTokenRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Page sizes for fetchMessages: older pages when scrolling back, new messages per poll round, and
 * the first page when a chat opens.
 */
private const val OLDER_CHAT_PAGE_SIZE = 24
private const val NEW_MESSAGES_PAGE_SIZE = 40
private const val INITIAL_CHAT_PAGE_SIZE = 24
/**
 * Pause between presence heartbeats. The first heartbeat is sent at once, before the first wait.
 */
private const val MOBILE_PRESENCE_HEARTBEAT_INTERVAL_MS = 45_000L

/**
 * appContext is used only for the background sync scheduler, the notification controller and the
 * push token fetch.
 */
class ChatViewModel(
    private val repository: WeltazoRepository,
    private val appContext: Context,
) : ViewModel() {
    /**
     * Every change goes through update or a full replace with initialUiState, and the UI reads
     * only the read-only uiState.
     */
    private val _uiState = MutableStateFlow(initialUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * At most one job of each loop runs, because each start function cancels the old job before
     * storing the new one.
     */
    private var pollJob: Job? = null
    private var incomingRequestPollJob: Job? = null
    private var presenceHeartbeatJob: Job? = null
    /**
     * Id of the last message notice counted as unread, so a notice returned by several poll rounds
     * raises the badge only once.
     */
    private var lastSeenMessageNoticeId = 0

    /**
     * With a stored session the view model resumes without a login: push sync, the friend list and
     * the two background loops start right away. Without a session nothing runs until submitLogin
     * succeeds.
     */
    init {
        if (repository.hasSession()) {
            syncPushRegistration()
            refreshFriends()
            startIncomingRequestPolling()
            startPresenceHeartbeat()
        }
    }

    /**
     * Does nothing without a session.
     */
    fun refreshPushRegistration() {
        if (!repository.hasSession()) {
            return
        }
        syncPushRegistration(force = true)
    }

    /**
     * Opens the tenant dialog with the stored tenant and recent list reloaded from the repository,
     * dropping any unsaved text.
     */
    fun openTenantSettings() {
        _uiState.update {
            it.copy(
                tenantInput = repository.currentTenantInput(),
                recentTenants = repository.recentTenants(),
                isTenantDialogOpen = true,
                loginError = null,
            )
        }
    }

    /**
     * The dialog cannot be dismissed before a tenant has been set up once, so a first start must
     * go through saveTenantSelection. Closing it restores the stored tenant input.
     */
    fun dismissTenantSettings() {
        if (!_uiState.value.isTenantInitialized) {
            return
        }
        _uiState.update {
            it.copy(
                tenantInput = repository.currentTenantInput(),
                recentTenants = repository.recentTenants(),
                isTenantDialogOpen = false,
                loginError = null,
            )
        }
    }

    fun onTenantInputChanged(value: String) {
        _uiState.update { it.copy(tenantInput = value, loginError = null) }
    }

    fun saveTenantSelection() {
        applyTenantSelection(_uiState.value.tenantInput)
    }

    fun selectRecentTenant(value: String) {
        applyTenantSelection(value)
    }

    /**
     * The list is reloaded from the repository rather than filtered locally, so the shown list
     * matches what was stored.
     */
    fun removeRecentTenant(value: String) {
        repository.removeRecentTenant(value)
        _uiState.update { it.copy(recentTenants = repository.recentTenants(), loginError = null) }
    }

    /**
     * When the repository reports a change, every loop, background job and notification of the old
     * tenant is dropped. The state is then rebuilt from scratch, and the login is kept only if the
     * repository still holds a session after the switch.
     */
    private fun applyTenantSelection(value: String) {
        val previousState = _uiState.value
        val result = repository.updateTenantSelection(value)
        val tenantChanged = result.changed
        if (tenantChanged) {
            pollJob?.cancel()
            incomingRequestPollJob?.cancel()
            presenceHeartbeatJob?.cancel()
            ChatBackgroundSyncScheduler.cancelAll(appContext)
            ChatNotificationController.clearAll(appContext)
            repository.clearNotificationState()
        }
        val hasSessionAfterSwitch = repository.hasSession()
        // Full replace: the open chat, friends, drafts and errors are all lost, even when the
        // tenant did not change.
        _uiState.value = initialUiState(
            isLoggedIn = hasSessionAfterSwitch,
            isTenantDialogOpen = false,
            loginError = if (tenantChanged && previousState.isLoggedIn && !hasSessionAfterSwitch) {
                "Switched to ${repository.currentCommunityLabel()}. Please log in again."
            } else {
                null
            },
        )
        // Work restarts only when a session survived, and it restarts even for an unchanged
        // tenant. The start functions replace their own jobs, and an old chat poll ends after its
        // next delay because selectedFriend is now null.
        if (_uiState.value.isLoggedIn) {
            syncPushRegistration(force = true)
            startIncomingRequestPolling()
            startPresenceHeartbeat()
            refreshFriends()
        }
    }

    fun onEmailChanged(value: String) {
        _uiState.update { it.copy(email = value, loginError = null) }
    }

    fun onPasswordChanged(value: String) {
        _uiState.update { it.copy(password = value, loginError = null) }
    }

    fun onDraftChanged(value: String) {
        _uiState.update { it.copy(draftMessage = value, chatError = null) }
    }

    fun login() {
        // Captured before the coroutine, so the email that is remembered is the one submitted, not
        // a later edit.
        val rememberedEmail = _uiState.value.email
        submitLogin(
            action = { state ->
                repository.login(
                    serverUrl = state.serverUrl,
                    email = state.email,
                    password = state.password,
                )
            },
            onSuccess = {
                repository.rememberLastLoginEmail(rememberedEmail)
            },
        )
    }

    /**
     * Reloads the friend list and merges it into the current one. Errors go to friendsError, or to
     * the login screen on an expired session.
     */
    fun refreshFriends() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshingFriends = true, friendsError = null) }
            // Taking the pending notification id removes it from the repository queue. It is
            // queued again below when no friend matches or a call is running.
            repository.fetchFriends()
                .onSuccess { friends ->
                    val pendingNotificationFriendshipId = repository.consumePendingNotificationOpenFriendshipId()
                    // Chat the user tapped in a notification, opened once the list is in place.
                    var pendingFriend: ChatFriend? = null
                    // Unread counts are kept per friendshipId, so a server count lower than a
                    // locally raised one never lowers the badge. For example, local 3 and server 1
                    // gives 3. A friend missing from the old list keeps the server count.
                    _uiState.update { current ->
                        val preservedUnreadByFriendshipId = current.friends.associate { friend ->
                            friend.friendshipId to friend.unreadCount
                        }
                        val selectedFriendshipId = current.selectedFriend?.friendshipId
                        val mergedFriends = friends.map { incoming ->
                            val preservedUnread = preservedUnreadByFriendshipId[incoming.friendshipId] ?: 0
                            incoming.copy(unreadCount = maxOf(incoming.unreadCount, preservedUnread))
                        }
                        // During a call no chat is opened, so the id is requeued for a later
                        // refresh.
                        if (pendingNotificationFriendshipId > 0 && current.activeConference == null) {
                            pendingFriend = mergedFriends.firstOrNull { it.friendshipId == pendingNotificationFriendshipId }
                        }
                        // The selected friend is swapped for its refreshed entry so that its name
                        // and counts stay current. If it left the list, the old object is kept.
                        current.copy(
                            isLoggedIn = true,
                            isRefreshingFriends = false,
                            friendsError = null,
                            friends = mergedFriends,
                            selectedFriend = mergedFriends.firstOrNull { it.friendshipId == selectedFriendshipId }
                                ?: current.selectedFriend,
                        )
                    }
                    // openConversation runs outside update because it cancels the poll job and
                    // launches a fetch.
                    if (pendingFriend != null) {
                        openConversation(pendingFriend!!)
                    } else if (pendingNotificationFriendshipId > 0) {
                        // No matching friend yet, so the id is queued again for a later refresh or
                        // handleNotificationTarget.
                        repository.queueNotificationOpenFriendshipId(pendingNotificationFriendshipId)
                    }
                }
                .onFailure { throwable ->
                    handleRepositoryFailure(throwable, area = "friends")
                }
        }
    }

    /**
     * Ids of 0 or less are ignored. The id is queued first, so when the list is not loaded or
     * lacks that friend, the refresh triggered here opens the chat once the list arrives.
     */
    fun handleNotificationTarget(friendshipId: Int) {
        if (friendshipId <= 0) {
            return
        }
        repository.queueNotificationOpenFriendshipId(friendshipId)
        val current = _uiState.value
        // A chat that is already open, or opened here, leaves the queue, so no later refresh
        // reopens it. While a call is running the id stays queued.
        if (current.selectedFriend?.friendshipId == friendshipId) {
            repository.consumePendingNotificationOpenFriendshipId()
            return
        }
        if (current.activeConference != null) {
            return
        }
        val existingFriend = current.friends.firstOrNull { it.friendshipId == friendshipId }
        if (existingFriend != null) {
            repository.consumePendingNotificationOpenFriendshipId()
            openConversation(existingFriend)
        } else if (current.isLoggedIn) {
            refreshFriends()
        }
    }

    /**
     * Shows the chat at once with an empty list and a loading flag, then fills it from the first
     * page. The old poll is cancelled first so it cannot append messages of the previous chat.
     * Unread is cleared in both the selection and its list entry.
     */
    fun openConversation(friend: ChatFriend) {
        pollJob?.cancel()
        _uiState.update {
            it.copy(
                isLoadingConversation = true,
                chatError = null,
                selectedFriend = friend.copy(unreadCount = 0),
                activeFriendship = null,
                messages = emptyList(),
                draftMessage = "",
                hasOlderMessages = false,
                isLoadingOlderMessages = false,
                friends = it.friends.map { item ->
                    if (item.friendshipId == friend.friendshipId) item.copy(unreadCount = 0) else item
                },
            )
        }

        viewModelScope.launch {
            repository.fetchMessages(friendshipId = friend.friendshipId, limit = INITIAL_CHAT_PAGE_SIZE)
                .onSuccess { snapshot ->
                    _uiState.update {
                        // The friend passed in is written here, with its name or photo replaced by
                        // the server's values when those are not blank.
                        it.copy(
                            isLoadingConversation = false,
                            chatError = null,
                            selectedFriend = friend.copy(
                                name = snapshot.friendship.friendName.ifBlank { friend.name },
                                avatarUrl = snapshot.friendship.friendPhotoUrl.ifBlank { friend.avatarUrl },
                                unreadCount = 0,
                            ),
                            activeFriendship = snapshot.friendship,
                            messages = snapshot.messages,
                            hasOlderMessages = snapshot.hasOlder,
                            isLoadingOlderMessages = false,
                            friends = it.friends.map { item ->
                                if (item.friendshipId == friend.friendshipId) item.copy(unreadCount = 0) else item
                            },
                        )
                    }
                    // Polling starts only after the first page, so afterId begins at its
                    // newest message.
                    startPolling(friend.friendshipId)
                }
                .onFailure { throwable ->
                    handleRepositoryFailure(throwable, area = "chat")
                }
        }
    }

    /**
     * Clears the chat view and stops its poll; the friend list and the other loops keep running.
     */
    fun closeConversation() {
        pollJob?.cancel()
        _uiState.update {
            it.copy(
                chatError = null,
                selectedFriend = null,
                activeFriendship = null,
                messages = emptyList(),
                draftMessage = "",
                isLoadingConversation = false,
                hasOlderMessages = false,
                isLoadingOlderMessages = false,
            )
        }
    }

    /**
     * Prepends the page before the oldest loaded message. It returns without a request when no
     * chat is open, no message is loaded, a load is running or the server reported nothing older.
     */
    fun loadOlderMessages() {
        val current = _uiState.value
        val friend = current.selectedFriend ?: return
        val firstLoadedMessageId = current.messages.firstOrNull()?.id ?: return
        if (
            current.isLoadingConversation ||
            current.isLoadingOlderMessages ||
            current.hasOlderMessages.not()
        ) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingOlderMessages = true,
                    chatError = null,
                )
            }
            // conversationVersion is read from the state at call time, and the friendship the
            // server returns replaces it.
            repository.fetchMessages(
                friendshipId = friend.friendshipId,
                beforeId = firstLoadedMessageId,
                conversationVersion = current.activeFriendship?.conversationVersion.orEmpty(),
                limit = OLDER_CHAT_PAGE_SIZE,
            ).onSuccess { snapshot ->
                _uiState.update { state ->
                    state.copy(
                        chatError = null,
                        activeFriendship = snapshot.friendship,
                        messages = (snapshot.messages + state.messages).distinctBy { it.id },
                        hasOlderMessages = snapshot.hasOlder,
                        isLoadingOlderMessages = false,
                    )
                }
            }.onFailure { throwable ->
                if (throwable is AuthenticationException) {
                    handleRepositoryFailure(throwable, area = "chat")
                    return@onFailure
                }
                // Other errors keep the loaded messages, clear the busy flag and show the error,
                // so a later call can retry.
                _uiState.update {
                    it.copy(
                        isLoadingOlderMessages = false,
                        chatError = throwable.message ?: "Could not load older messages.",
                    )
                }
            }
        }
    }

    /**
     * Sends the trimmed draft. A blank draft, or a send already in flight, returns without a
     * request.
     */
    fun sendMessage() {
        val state = _uiState.value
        val friend = state.selectedFriend ?: return
        // For example, "  hi " sends "hi". The draft is cleared only on success, so a failed send
        // keeps it for a retry.
        val message = state.draftMessage.trim()
        if (state.isSendingMessage || message.isEmpty()) {
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSendingMessage = true, chatError = null) }
            repository.sendMessage(friend.friendshipId, message)
                .onSuccess { result ->
                    _uiState.update {
                        it.copy(
                            isSendingMessage = false,
                            chatError = null,
                            activeFriendship = result.friendship,
                            messages = (it.messages + result.message).distinctBy { item -> item.id },
                            draftMessage = "",
                        )
                    }
                }
                .onFailure { throwable ->
                    handleRepositoryFailure(throwable, area = "chat")
                }
        }
    }

    fun startVideoCall() {
        startCall(requestKind = "video_call")
    }

    fun startAudioCall() {
        startCall(requestKind = "audio_call")
    }

    /**
     * Needs the friendship loaded by openConversation and a selected friend. A second tap is
     * ignored while startingCallKind is set. On success the conference opens, which stops all
     * three loops.
     */
    private fun startCall(requestKind: String) {
        val state = _uiState.value
        val friendship = state.activeFriendship ?: return
        val friend = state.selectedFriend ?: return
        // startingCallKind also serves as the busy flag: any non-blank kind blocks another
        // request.
        if (state.startingCallKind.isNullOrBlank().not()) {
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    startingCallKind = requestKind,
                    chatError = null,
                )
            }
            repository.requestCall(friendship.id, requestKind)
                .onSuccess { result ->
                    openConference(
                        friendshipId = friendship.id,
                        friendId = friendship.friendId,
                        roomName = result.roomName,
                        friendName = friend.name,
                        callMode = callModeFromRequestKind(requestKind),
                        errorArea = "chat",
                    )
                }
                .onFailure { throwable ->
                    if (throwable is AuthenticationException) {
                        handleRepositoryFailure(throwable, area = "chat")
                        return@onFailure
                    }
                    // Other errors clear startingCallKind so a call can be requested again.
                    _uiState.update {
                        it.copy(
                            startingCallKind = null,
                            chatError = throwable.message ?: "Could not start that call.",
                        )
                    }
                }
        }
    }

    fun respondToIncomingRequest(decision: String) {
        val request = _uiState.value.incomingRequest ?: return
        if (_uiState.value.isRespondingIncomingRequest) {
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isRespondingIncomingRequest = true,
                    friendsError = null,
                    chatError = null,
                )
            }
            repository.respondToRequest(request.id, decision)
                .onSuccess { result ->
                    if (decision == "accept" && result.status in setOf("accepted", "friends")) {
                        val friendship = result.friendship
                        if (
                            result.requestKind in setOf("video_call", "audio_call") &&
                            friendship != null &&
                            result.roomName.isNotBlank()
                        ) {
                            openConference(
                                friendshipId = friendship.id,
                                friendId = friendship.friendId,
                                roomName = result.roomName,
                                friendName = request.senderName,
                                callMode = callModeFromRequestKind(result.requestKind),
                                errorArea = "friends",
                                mobileIncomingLayout = true,
                            )
                        } else if (friendship != null) {
                            // Built from the friendship, falling back first to the existing list
                            // entry and then to the request sender. Without a list entry the
                            // friend shows as online, with presence "open" and "Online".
                            val existingFriend = _uiState.value.friends.firstOrNull { it.friendshipId == friendship.id }
                            val friend = ChatFriend(
                                friendshipId = friendship.id,
                                name = friendship.friendName.ifBlank { existingFriend?.name ?: request.senderName },
                                subtitle = existingFriend?.subtitle ?: "Open or continue chatting",
                                online = existingFriend?.online ?: true,
                                avatarUrl = friendship.friendPhotoUrl.ifBlank { existingFriend?.avatarUrl ?: request.senderPhotoUrl },
                                presenceDetail = existingFriend?.presenceDetail ?: if (existingFriend?.online == false) "offline" else "open",
                                presenceLabel = existingFriend?.presenceLabel ?: if (existingFriend?.online == false) "Offline" else "Online",
                                unreadCount = 0,
                            )
                            _uiState.update {
                                it.copy(
                                    isRespondingIncomingRequest = false,
                                    incomingRequest = null,
                                    friendsError = null,
                                    chatError = null,
                                )
                            }
                            // The refresh runs in parallel, so openConversation shows the chat at
                            // once without waiting for it.
                            refreshFriends()
                            openConversation(friend)
                        } else {
                            // Accepted but without a friendship: only the request is cleared, and
                            // any non-blank server message becomes friendsError.
                            _uiState.update {
                                it.copy(
                                    isRespondingIncomingRequest = false,
                                    incomingRequest = null,
                                    friendsError = result.message.takeIf { message -> message.isNotBlank() },
                                )
                            }
                        }
                    } else {
                        // Any other decision or status hides the request and shows a non-blank
                        // server message.
                        _uiState.update {
                            it.copy(
                                isRespondingIncomingRequest = false,
                                incomingRequest = null,
                                friendsError = result.message.takeIf { message -> message.isNotBlank() },
                            )
                        }
                    }
                }
                .onFailure { throwable ->
                    if (throwable is AuthenticationException) {
                        handleRepositoryFailure(throwable, area = "friends")
                        return@onFailure
                    }
                    // Other errors keep the request shown so the user can answer again.
                    _uiState.update {
                        it.copy(
                            isRespondingIncomingRequest = false,
                            friendsError = throwable.message ?: "Could not respond to that request.",
                        )
                    }
                }
        }
    }

    /**
     * Leaves a call and restarts what openConference stopped: the request poll and the heartbeat,
     * plus the chat poll when a chat is still selected.
     */
    fun closeConference() {
        val selectedFriendshipId = _uiState.value.selectedFriend?.friendshipId ?: 0
        _uiState.update {
            it.copy(
                startingCallKind = null,
                incomingRequest = null,
                isRespondingIncomingRequest = false,
                activeConference = null,
            )
        }
        // When logged out, all loops stay stopped.
        if (_uiState.value.isLoggedIn) {
            startIncomingRequestPolling()
            startPresenceHeartbeat()
            if (selectedFriendshipId > 0) {
                startPolling(selectedFriendshipId)
            }
        }
    }

    /**
     * Local loops and background work stop before any server call. The coroutine then waits for
     * the remote logout, whose result is not checked, before it clears the notification state and
     * session and resets the state.
     */
    fun logout() {
        pollJob?.cancel()
        incomingRequestPollJob?.cancel()
        presenceHeartbeatJob?.cancel()
        ChatBackgroundSyncScheduler.cancelAll(appContext)
        ChatNotificationController.clearAll(appContext)
        viewModelScope.launch {
            repository.logoutRemote()
            repository.clearNotificationState()
            repository.clearSession()
            _uiState.value = initialUiState(
                isLoggedIn = false,
            )
        }
    }

    fun currentSessionCookie(): String {
        // Returns an empty string when no session cookie is stored.
        return repository.currentSessionCookie().orEmpty()
    }

    fun buildEmbeddedPageUrl(path: String, mobileApp: Boolean = true): String {
        return repository.buildAppPageUrl(path, mobileApp)
    }

    /**
     * Polls the open chat every 3 seconds for messages after the newest loaded id. The loop ends
     * when another chat or no chat is selected, or on an expired session. Other failures are
     * ignored, and the next round tries again.
     */
    private fun startPolling(friendshipId: Int) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(3000)
                val currentState = _uiState.value
                val selectedFriend = currentState.selectedFriend
                if (selectedFriend?.friendshipId != friendshipId) {
                    break
                }
                // With no loaded message, afterId is 0.
                val lastKnownMessageId = currentState.messages.lastOrNull()?.id ?: 0
                repository
                    .fetchMessages(
                        friendshipId = friendshipId,
                        afterId = lastKnownMessageId,
                        conversationVersion = currentState.activeFriendship?.conversationVersion.orEmpty(),
                        limit = NEW_MESSAGES_PAGE_SIZE,
                    )
                    .onSuccess { snapshot ->
                        _uiState.update { state ->
                            state.copy(
                                chatError = null,
                                activeFriendship = snapshot.friendship,
                                messages = if (snapshot.replaceExisting) {
                                    // replaceExisting swaps in the server list and its hasOlder
                                    // flag. Otherwise new messages are appended with duplicates
                                    // dropped, and hasOlder is left alone.
                                    snapshot.messages
                                } else {
                                    (state.messages + snapshot.messages).distinctBy { it.id }
                                },
                                hasOlderMessages = if (snapshot.replaceExisting) snapshot.hasOlder else state.hasOlderMessages,
                            )
                        }
                    }
                    .onFailure { throwable ->
                        if (throwable is AuthenticationException) {
                            handleRepositoryFailure(throwable, area = "chat")
                            // return@launch ends the loop; handleRepositoryFailure has also
                            // cancelled this job.
                            return@launch
                        }
                    }
            }
        }
    }

    /**
     * Polls every 1.5 seconds for one pending request or notice. It stops when logged out, and it
     * skips rounds while a request is being answered or a call is active, so the shown request is
     * not replaced mid-answer.
     */
    private fun startIncomingRequestPolling() {
        incomingRequestPollJob?.cancel()
        incomingRequestPollJob = viewModelScope.launch {
            while (isActive) {
                delay(1500)
                val state = _uiState.value
                if (!state.isLoggedIn) {
                    break
                }
                if (state.isRespondingIncomingRequest || state.activeConference != null) {
                    continue
                }
                repository.fetchIncomingRequest()
                    .onSuccess { request ->
                        _uiState.update { current ->
                            when {
                                // No request clears the shown one. A message notice only raises
                                // unread badges, friend requests and calls are shown, and unknown
                                // kinds are dropped.
                                request == null -> current.copy(incomingRequest = null)
                                request.kind == "message" -> handleIncomingMessageNotice(current, request)
                                request.kind in setOf("request", "video_call", "audio_call") -> current.copy(
                                    incomingRequest = request,
                                )
                                else -> current.copy(incomingRequest = null)
                            }
                        }
                    }
                    .onFailure { throwable ->
                        if (throwable is AuthenticationException) {
                            // Other failures are ignored, and the next round tries again.
                            handleRepositoryFailure(throwable, area = "friends")
                        }
                    }
            }
        }
    }

    /**
     * The action receives the state as it was when submitLogin was called. On success the password
     * is cleared, and the same work that init starts for a stored session is started here.
     */
    private fun submitLogin(
        action: suspend (ChatUiState) -> Result<Unit>,
        onSuccess: () -> Unit = {},
    ) {
        val state = _uiState.value
        if (state.isSubmittingLogin) {
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSubmittingLogin = true,
                    loginError = null,
                    friendsError = null,
                    chatError = null,
                )
            }
            action(state)
                .onSuccess {
                    // The caller's onSuccess runs before the state update.
                    onSuccess()
                    _uiState.update {
                        it.copy(
                            password = "",
                            isLoggedIn = true,
                            isSubmittingLogin = false,
                        )
                    }
                    syncPushRegistration(force = true)
                    startIncomingRequestPolling()
                    startPresenceHeartbeat()
                    refreshFriends()
                }
                .onFailure { throwable ->
                    _uiState.update {
                        // Failures are not passed to handleRepositoryFailure, so even an
                        // AuthenticationException here shows its own message on the login screen.
                        it.copy(
                            isLoggedIn = false,
                            isSubmittingLogin = false,
                            loginError = throwable.message ?: "Could not log in.",
                        )
                    }
                }
        }
    }

    /**
     * Opens the in-app call. A missing cookie takes the expired-session path, and bad ids or a
     * blank room show an error in the area that asked. Otherwise all loops stop, and
     * activeConference carries the URL, cookie and title for the UI.
     */
    private fun openConference(
        friendshipId: Int,
        friendId: Int,
        roomName: String,
        friendName: String,
        callMode: String,
        errorArea: String,
        mobileIncomingLayout: Boolean = false,
    ) {
        val sessionCookie = repository.currentSessionCookie()
        if (sessionCookie.isNullOrBlank()) {
            handleRepositoryFailure(
                throwable = AuthenticationException("Your session expired."),
                area = errorArea,
            )
            return
        }
        // For example, friendshipId 0 or a blank room name puts a "not available" error in
        // chatError for "chat", and in friendsError for any other area.
        if (friendshipId <= 0 || friendId <= 0 || roomName.isBlank()) {
            _uiState.update {
                if (errorArea == "chat") {
                    it.copy(
                        startingCallKind = null,
                        chatError = "That call is not available right now.",
                    )
                } else {
                    it.copy(
                        isRespondingIncomingRequest = false,
                        incomingRequest = null,
                        friendsError = "That call is not available right now.",
                    )
                }
            }
            return
        }

        // The loops stop for the call; closeConference restarts them.
        pollJob?.cancel()
        incomingRequestPollJob?.cancel()
        presenceHeartbeatJob?.cancel()
        _uiState.update {
            it.copy(
                startingCallKind = null,
                isRespondingIncomingRequest = false,
                incomingRequest = null,
                activeConference = ActiveConference(
                    url = repository.buildConferenceUrl(
                        friendshipId = friendshipId,
                        friendId = friendId,
                        roomName = roomName,
                        callMode = callMode,
                        mobileIncomingLayout = mobileIncomingLayout,
                    ),
                    sessionCookie = sessionCookie,
                    title = conferenceTitle(callMode, friendName),
                    callMode = callMode,
                ),
            )
        }
    }

    /**
     * Runs inside the request poll's update lambda and turns a message notice into an unread bump.
     * A repeat of the last notice id, or a notice for the open chat, bumps nothing. Every case
     * clears incomingRequest.
     */
    private fun handleIncomingMessageNotice(
        state: ChatUiState,
        request: IncomingChatRequest,
    ): ChatUiState {
        if (request.id == lastSeenMessageNoticeId) {
            return state.copy(incomingRequest = null)
        }
        // The id is recorded before the open-chat check, so a notice for the open chat also counts
        // as seen.
        lastSeenMessageNoticeId = request.id

        if (state.selectedFriend?.friendshipId == request.friendshipId) {
            return state.copy(incomingRequest = null)
        }

        val existingFriend = state.friends.firstOrNull { it.friendshipId == request.friendshipId }
        // For example, a friend with 2 unread gets 3. A friendship missing from the list leaves
        // the list unchanged but still sets the alert token.
        val nextUnread = (existingFriend?.unreadCount ?: 0) + 1
        val updatedFriends = state.friends.map { friend ->
            if (friend.friendshipId == request.friendshipId) {
                friend.copy(unreadCount = nextUnread.coerceAtLeast(1))
            } else {
                friend
            }
        }
        // messageAlertToken takes the current time, so each counted notice gives the UI a new
        // value to react to.
        return state.copy(
            friends = updatedFriends,
            incomingRequest = null,
            messageAlertToken = System.currentTimeMillis(),
        )
    }

    /**
     * Only an expired session stops all three loops. It also wipes background sync,
     * notifications and the session, then resets to the login screen.
     */
    private fun handleRepositoryFailure(throwable: Throwable, area: String) {
        if (throwable is AuthenticationException) {
            pollJob?.cancel()
            incomingRequestPollJob?.cancel()
            presenceHeartbeatJob?.cancel()
            ChatBackgroundSyncScheduler.cancelAll(appContext)
            ChatNotificationController.clearAll(appContext)
            repository.clearNotificationState()
            repository.clearSession()
            _uiState.value = initialUiState(
                isLoggedIn = false,
                loginError = "Your session expired. Please log in again.",
            )
            return
        }
        // Other failures only clear busy flags. "friends" reports through friendsError, "chat"
        // through chatError, and any other area through loginError.
        _uiState.update {
            // "friends" also clears the chat busy flags but keeps startingCallKind. "chat" clears
            // startingCallKind but keeps isRespondingIncomingRequest.
            when (area) {
                "friends" -> it.copy(
                    isRefreshingFriends = false,
                    friendsError = throwable.message ?: "Could not refresh chats.",
                    isLoadingConversation = false,
                    isLoadingOlderMessages = false,
                    isSendingMessage = false,
                    isRespondingIncomingRequest = false,
                )
                "chat" -> it.copy(
                    isRefreshingFriends = false,
                    chatError = throwable.message ?: "Could not load this chat.",
                    isLoadingConversation = false,
                    isLoadingOlderMessages = false,
                    isSendingMessage = false,
                    startingCallKind = null,
                )
                else -> it.copy(
                    isSubmittingLogin = false,
                    loginError = throwable.message ?: "Something went wrong.",
                )
            }
        }
    }

    companion object {
        /**
         * The repository and the view model both receive the application context rather than the
         * context passed in.
         */
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create returns this class for any requested T.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val appContext = context.applicationContext
                return ChatViewModel(WeltazoRepository(appContext), appContext) as T
            }
        }
    }

    /**
     * Fetches the push token, caches it and registers it with the server, reporting each step as a
     * diagnostic event. A missing session, an empty token or a failed registration calls
     * applyBackgroundNotificationStrategy with pushReady false.
     */
    private fun syncPushRegistration(force: Boolean = false) {
        if (!repository.hasSession()) {
            applyBackgroundNotificationStrategy(pushReady = false)
            return
        }
        viewModelScope.launch {
            repository.reportPushDiagnostic(
                event = "client-push-sync-started",
                detail = "Starting Firebase token sync.",
            )
            val tokenResult = FirebasePushManager.currentToken(appContext)
            // A failed fetch and a blank token are handled the same way; for example, "  " trims
            // to "" and counts as a failure.
            val cleanToken = tokenResult.getOrNull()?.trim().orEmpty()
            if (cleanToken.isBlank()) {
                repository.markPushTokenRegistrationFailed("")
                repository.reportPushDiagnostic(
                    event = "client-token-fetch-failed",
                    detail = tokenResult.exceptionOrNull()?.message ?: "FirebaseMessaging returned an empty token.",
                )
                applyBackgroundNotificationStrategy(pushReady = false)
                return@launch
            }
            repository.cachePushToken(cleanToken)
            // Only the first 16 characters of the token are reported.
            repository.reportPushDiagnostic(
                event = "client-token-fetch-success",
                tokenPrefix = cleanToken.take(16),
            )
            repository.registerPushTokenRequest(cleanToken)
                .onSuccess {
                    repository.reportPushDiagnostic(
                        event = "client-token-register-success",
                        tokenPrefix = cleanToken.take(16),
                    )
                    applyBackgroundNotificationStrategy(pushReady = true)
                }
                .onFailure { throwable ->
                    repository.markPushTokenRegistrationFailed(cleanToken)
                    repository.reportPushDiagnostic(
                        event = "client-token-register-failed",
                        detail = throwable.message ?: "",
                        tokenPrefix = cleanToken.take(16),
                    )
                    applyBackgroundNotificationStrategy(pushReady = false)
                }
        }
    }

    /**
     * Without a session all background sync is cancelled. With a session, periodic sync stays
     * scheduled in every case, and an immediate sync is also queued when push is not ready.
     */
    private fun applyBackgroundNotificationStrategy(pushReady: Boolean) {
        if (!repository.hasSession()) {
            ChatBackgroundSyncScheduler.cancelAll(appContext)
            return
        }
        ChatBackgroundSyncScheduler.ensureScheduled(appContext)
        if (!pushReady) {
            ChatBackgroundSyncScheduler.enqueueImmediate(appContext)
        }
    }

    /**
     * Builds a fresh state from the repository's stored server, tenant and last email. By default,
     * login follows the session and the tenant dialog stays open until a tenant is set up. Fields
     * not listed take ChatUiState's defaults.
     */
    private fun initialUiState(
        isLoggedIn: Boolean = repository.hasSession(),
        isTenantDialogOpen: Boolean = !repository.isTenantInitialized(),
        loginError: String? = null,
    ): ChatUiState {
        return ChatUiState(
            serverUrl = repository.currentServerUrl(),
            tenantInput = repository.currentTenantInput(),
            tenantLabel = repository.currentCommunityLabel(),
            recentTenants = repository.recentTenants(),
            isTenantInitialized = repository.isTenantInitialized(),
            isTenantDialogOpen = isTenantDialogOpen,
            email = repository.currentLastLoginEmail(),
            isLoggedIn = isLoggedIn,
            loginError = loginError,
        )
    }

    /**
     * Sends a heartbeat at once and then every 45 seconds while logged in; the login check is made
     * only when a round starts. An expired session resets to login, and other errors are ignored.
     */
    private fun startPresenceHeartbeat() {
        presenceHeartbeatJob?.cancel()
        presenceHeartbeatJob = viewModelScope.launch {
            while (isActive && _uiState.value.isLoggedIn) {
                repository.sendPresenceHeartbeat().onFailure { throwable ->
                    if (throwable is AuthenticationException) {
                        handleRepositoryFailure(throwable, area = "friends")
                    }
                }
                delay(MOBILE_PRESENCE_HEARTBEAT_INTERVAL_MS)
            }
        }
    }
}

/**
 * "audio" gives the phone call label and any other mode the video label. A non-blank name is
 * appended, as in "Video call with" followed by the friend's name.
 */
internal fun conferenceTitle(callMode: String, friendName: String): String {
    val label = if (callMode == "audio") "Phone call" else "Video call"
    // A blank name gives e.g. "Weltazo Phone call".
    return if (friendName.isBlank()) "Weltazo $label" else "$label with $friendName"
}

/**
 * Only "audio_call" gives "audio"; any other kind, known or not, gives "video".
 */
internal fun callModeFromRequestKind(requestKind: String): String {
    return when (requestKind) {
        "audio_call" -> "audio"
        "video_call" -> "video"
        else -> "video"
    }
}
