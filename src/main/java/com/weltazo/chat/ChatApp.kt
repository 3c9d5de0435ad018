/*
 * Builds the chat app's Compose screens from the ChatViewModel's uiState. WeltazoChatApp picks
 * either the conference screen or MainScreen, then puts the community dialog and an
 * incoming-request dialog over them. MainScreen shows the login form until isLoggedIn is true.
 * After that, a bottom bar switches between embedded site pages, the chat list or one
 * conversation, and a More menu of further site pages. User actions go back as direct calls into
 * ChatViewModel, and local choices such as the selected tab live in remembered state. Site pages
 * and the conference run in WebViews that get a session cookie before their first load, and the
 * conference WebView also waits for camera and microphone permission.
 */
package com.weltazo.chat

import android.annotation.SuppressLint
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weltazo.chat.data.ActiveConference
import com.weltazo.chat.data.ChatFriend
import com.weltazo.chat.data.ChatMessage

/** The site's page for each home section and More entry, opened in a WebView. */
private const val COMMUNITY_PATH = "/community"
private const val MARKET_PATH = "/market"
private const val CONNECTIONS_PATH = "/connections"
private const val LECTURES_PATH = "/lectures"
private const val FILES_PATH = "/files"
private const val CALENDAR_PATH = "/calendar"

/** Name under which the conference page reaches ConferenceBridge. */
internal const val CONFERENCE_BRIDGE_NAME = "WeltazoBridge"

/**
 * The app's whole screen, read from chatViewModel.uiState: the call screen while a conference
 * runs, else the top bar over the login form or the signed-in home, with the community and
 * incoming request dialogs above them.
 */
@Composable
fun WeltazoChatApp(chatViewModel: ChatViewModel) {
    // Every composable below reads this one snapshot, so each new uiState value recomposes the
    // tree from here.
    val state by chatViewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Remembered so that one player lives as long as this composition; the effect below releases
    // it only when the app leaves composition, not on each recomposition.
    val soundPlayer = remember { IncomingRequestSoundPlayer(context) }
    DisposableEffect(soundPlayer) {
        onDispose { soundPlayer.release() }
    }
    val incomingKind = state.incomingRequest?.kind
    // Keyed on both id and kind, so a new request of the same kind restarts the sound, and a
    // cleared request, whose kind is null, stops it.
    LaunchedEffect(state.incomingRequest?.id, incomingKind) {
        if (incomingKind == null) soundPlayer.stop() else soundPlayer.playForKind(incomingKind)
    }
    // Kept across a recreation, so that one notice plays its sound once.
    var playedMessageAlertToken by rememberSaveable { mutableLongStateOf(0L) }
    LaunchedEffect(state.messageAlertToken) {
        // A token only plays if it is above the last one played. With 3 stored and 4 arriving, the
        // sound plays and 4 is stored; a recreated screen that sees 4 again stays silent.
        if (state.messageAlertToken > playedMessageAlertToken) {
            playedMessageAlertToken = state.messageAlertToken
            soundPlayer.playForKind("message")
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        val conference = state.activeConference
        // A running conference replaces the whole main screen, top bar included; its back action
        // calls closeConference.
        if (conference != null) {
            ConferenceScreen(conference = conference, onBack = chatViewModel::closeConference)
        } else {
            MainScreen(state, chatViewModel)
        }
    }
    // Drawn after the Surface, so these dialogs appear over either screen, including a conference.
    if (state.isTenantDialogOpen) {
        TenantDialog(state, chatViewModel)
    }
    state.incomingRequest?.let { request ->
        val kindLabel = when (request.kind) {
            "video_call" -> "Video call"
            "audio_call" -> "Phone call"
            else -> "Chat request"
        }
        // onDismissRequest does nothing, so tapping outside or pressing back leaves the request
        // open. Only Accept or Not now answers it, and both disable while a response is in flight.
        // Any kind other than the two call kinds shows as a chat request.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(kindLabel) },
            text = { Text("${request.senderName.ifBlank { "Someone" }} wants to connect with you.") },
            confirmButton = {
                Button(
                    onClick = { chatViewModel.respondToIncomingRequest("accept") },
                    enabled = !state.isRespondingIncomingRequest,
                ) { Text("Accept") }
            },
            dismissButton = {
                TextButton(
                    onClick = { chatViewModel.respondToIncomingRequest("decline") },
                    enabled = !state.isRespondingIncomingRequest,
                    content = ChatAppFixedContent.notNowLabel,
                )
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(state: ChatUiState, chatViewModel: ChatViewModel) {
    // Plain remember, so the tab returns to Chat when the activity is recreated and when a
    // conference replaces MainScreen and then ends.
    var section by remember { mutableStateOf(MobileHomeSection.Chat) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        ChatAppFixedContent.appTitle()
                        Text(state.tenantLabel, style = MaterialTheme.typography.labelMedium)
                    }
                },
                actions = {
                    IconButton(onClick = chatViewModel::openTenantSettings, content = ChatAppFixedContent.communitySettingsIcon)
                    if (state.isLoggedIn) {
                        // Refresh and logout appear only after login, while the community settings
                        // button shows in both states.
                        IconButton(onClick = chatViewModel::refreshFriends, content = ChatAppFixedContent.refreshIcon)
                        IconButton(onClick = chatViewModel::logout, content = ChatAppFixedContent.logoutIcon)
                    }
                },
            )
        },
        bottomBar = {
            if (state.isLoggedIn) {
                NavigationBar {
                    // One item per MobileHomeSection entry, in declaration order; the bar is
                    // hidden until login.
                    MobileHomeSection.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = section == entry,
                            onClick = { section = entry },
                            icon = { Icon(entry.icon, contentDescription = null) },
                            label = { Text(entry.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            if (!state.isLoggedIn) {
                LoginForm(state, chatViewModel)
                // Leaves this content lambda early, so a logged-out user sees only the form. The
                // remembered section still applies after login.
                return@Column
            }
            // A friends error shows above every section, not just the chat list.
            state.friendsError?.let { ErrorText(it) }
            when (section) {
                // Community and Market both use the Community layout, and they differ only in
                // path.
                MobileHomeSection.Community -> EmbeddedSitePage(chatViewModel, COMMUNITY_PATH, EmbeddedSiteLayoutMode.Community)
                MobileHomeSection.Market -> EmbeddedSitePage(chatViewModel, MARKET_PATH, EmbeddedSiteLayoutMode.Community)
                // Chat shows the open conversation while selectedFriend is set, so switching tabs
                // and coming back keeps that conversation.
                MobileHomeSection.Chat -> if (state.selectedFriend != null) {
                    ConversationScreen(state, chatViewModel)
                } else {
                    ChatsList(state, chatViewModel)
                }
                MobileHomeSection.More -> MoreMenu(chatViewModel)
            }
        }
    }
}

@Composable
private fun LoginForm(state: ChatUiState, chatViewModel: ChatViewModel) {
    // The form scrolls, so its fields and button stay reachable when the screen is short.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(state.tenantLabel, fontWeight = FontWeight.Bold)
                Text(state.serverUrl, style = MaterialTheme.typography.bodySmall)
            }
            // Opens the same community dialog as the top bar's settings button.
            TextButton(onClick = chatViewModel::openTenantSettings, content = ChatAppFixedContent.changeCommunityLabel)
        }
        // Each keystroke goes to the view model, and the field shows whatever value comes back in
        // state.
        OutlinedTextField(
            value = state.email,
            onValueChange = chatViewModel::onEmailChanged,
            label = ChatAppFixedContent.emailFieldLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // Only the display is masked; the value itself is held in state like the email.
        OutlinedTextField(
            value = state.password,
            onValueChange = chatViewModel::onPasswordChanged,
            label = ChatAppFixedContent.passwordFieldLabel,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        state.loginError?.let { ErrorText(it) }
        // Disabled while isSubmittingLogin is true, so a second tap cannot start another login,
        // and the label shows progress meanwhile.
        Button(
            onClick = chatViewModel::login,
            enabled = !state.isSubmittingLogin,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (state.isSubmittingLogin) "Logging in…" else "Log in") }
    }
}

@Composable
private fun TenantDialog(state: ChatUiState, chatViewModel: ChatViewModel) {
    // The tenant waiting for removal confirmation; null means no confirmation dialog is shown.
    var pendingRemoval by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = chatViewModel::dismissTenantSettings,
        title = { Text("Choose your community") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = state.tenantInput,
                    onValueChange = chatViewModel::onTenantInputChanged,
                    label = ChatAppFixedContent.communityNameFieldLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The heading appears only when at least one recent tenant exists.
                if (state.recentTenants.isNotEmpty()) {
                    Text("Recent communities", modifier = Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
                }
                state.recentTenants.forEach { tenant ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { chatViewModel.selectRecentTenant(tenant) }, modifier = Modifier.weight(1f)) {
                            // A blank tenant name stands for the main community and gets that
                            // label here and in the confirmation text.
                            Text(tenant.ifBlank { "Main community" })
                        }
                        // Removing takes two steps: this only stores the tenant, and the dialog
                        // below does the removal.
                        TextButton(onClick = { pendingRemoval = tenant }, content = ChatAppFixedContent.removeRecentCommunityIcon)
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = chatViewModel::saveTenantSelection) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = chatViewModel::dismissTenantSettings, content = ChatAppFixedContent.cancelTenantSettingsLabel)
        },
    )
    // Confirming removes the tenant and clears pendingRemoval. Cancel or dismiss only clears it,
    // so the list stays as it was.
    pendingRemoval?.let { tenant ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = ChatAppFixedContent.removeCommunityTitle,
            text = { Text("Remove ${tenant.ifBlank { "Main community" }} from your recent communities?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        chatViewModel.removeRecentTenant(tenant)
                        pendingRemoval = null
                    },
                    content = ChatAppFixedContent.confirmRemovalLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }, content = ChatAppFixedContent.cancelRemovalLabel)
            },
        )
    }
}

@Composable
private fun ChatsList(state: ChatUiState, chatViewModel: ChatViewModel) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // The header card is the first list item, followed by the count row and then one row per
        // friend.
        item(content = ChatAppFixedContent.chatHeaderCard)
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Counts every friend in the list, so three friends give "3 chats".
                Text("${state.friends.size} chats", modifier = Modifier.weight(1f))
                IconButton(onClick = chatViewModel::refreshFriends, content = ChatAppFixedContent.refreshChatsIcon)
                IconButton(onClick = chatViewModel::openTenantSettings, content = ChatAppFixedContent.chatListSettingsIcon)
            }
            // The bar shows under the count row during a refresh, while the current rows stay
            // visible.
            if (state.isRefreshingFriends) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        // Keyed by friendshipId, so rows keep their identity when the list refreshes or reorders.
        // A repeated id makes LazyColumn fail, because its keys must be unique.
        items(state.friends, key = { it.friendshipId }) { friend ->
            FriendRow(friend) { chatViewModel.openConversation(friend) }
        }
    }
}

@Composable
private fun FriendRow(friend: ChatFriend, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(friend.name, friend.online)
        Column(modifier = Modifier.weight(1f)) {
            Text(friend.name, fontWeight = FontWeight.Bold)
            // The subtitle is cut to one line so every row keeps the same height.
            Text(friend.subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            Text(friend.presenceLabel, style = MaterialTheme.typography.labelSmall)
        }
        // The badge appears only for a count above zero; zero or a negative count shows none.
        if (friend.unreadCount > 0) {
            Badge { Text(friend.unreadCount.toString()) }
        }
    }
}

/** The friend's initial on a circle: the primary colour while online, the outline colour when not. */
@Composable
private fun Avatar(name: String, online: Boolean) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(if (online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) on an empty name gives an empty circle instead of throwing.
        Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ConversationScreen(state: ChatUiState, chatViewModel: ChatViewModel) {
    // With no selected friend, nothing is drawn, which matches the caller's own null check.
    val friend = state.selectedFriend ?: return
    val context = LocalContext.current
    // Back closes the conversation and returns to the list instead of leaving the screen.
    BackHandler(onBack = chatViewModel::closeConversation)
    val listState = rememberLazyListState()
    // Keyed on friendshipId, so switching friends drops any pending anchor.
    var anchor by remember(friend.friendshipId) { mutableStateOf<OlderMessageAnchor?>(null) }
    // Older pages are asked for only once the first page has been scrolled to its newest message.
    var positioned by remember(friend.friendshipId) { mutableStateOf(false) }
    // The collector below runs in one long-lived coroutine, so it reads this updated reference
    // instead of the state captured when it started.
    val latestState by rememberUpdatedState(state)

    // Reaching the top with older pages left asks for one, remembering where the reader was.
    LaunchedEffect(listState, friend.friendshipId) {
        // snapshotFlow emits only when this Boolean changes. Staying at the top fires one request;
        // the flag must go false and then true again before there is another.
        snapshotFlow { positioned && listState.layoutInfo.totalItemsCount > 0 && listState.firstVisibleItemIndex == 0 }
            .collect { atTop ->
                val current = latestState
                if (atTop && current.hasOlderMessages && !current.isLoadingOlderMessages && current.messages.isNotEmpty()) {
                    // Saves the first visible item, its pixel offset and the message count, so the
                    // restore step can shift the index by however many messages were added.
                    anchor = OlderMessageAnchor(
                        listState.firstVisibleItemIndex,
                        listState.firstVisibleItemScrollOffset,
                        current.messages.size,
                    )
                    chatViewModel.loadOlderMessages()
                }
            }
    }
    // An older page keeps the same message in view; new messages at the bottom are scrolled to.
    LaunchedEffect(state.messages.size, state.messages.firstOrNull()?.id) {
        val olderAnchor = anchor
        if (olderAnchor != null && state.messages.size > olderAnchor.previousCount) {
            // Example: an anchor at index 0, offset 12 and previousCount 50, followed by a page of
            // 20 older messages, gives 70 messages. The list then scrolls to item 20 at offset 12,
            // which is the same message as before.
            listState.scrollToItem(olderAnchor.index + state.messages.size - olderAnchor.previousCount, olderAnchor.offset)
            anchor = null
        } else if (olderAnchor == null && state.messages.isNotEmpty()) {
            // With no anchor, any change in count or first id scrolls to the last message, which
            // covers the first page and new messages. positioned then lets the top detection
            // start.
            listState.scrollToItem(state.messages.lastIndex)
            positioned = true
        }
    }
    LaunchedEffect(state.isLoadingOlderMessages) {
        // If loading ends with no messages added, the anchor is cleared. Otherwise the restore
        // branch would never match, and new messages would no longer scroll to the bottom.
        if (!state.isLoadingOlderMessages && anchor?.previousCount == state.messages.size) anchor = null
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = chatViewModel::closeConversation, content = ChatAppFixedContent.closeConversationIcon)
            Text(friend.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // Both call buttons disable while any call is starting, so only one start can be in
            // flight from this screen.
            val calling = state.startingCallKind != null
            IconButton(onClick = chatViewModel::startVideoCall, enabled = !calling) {
                Icon(Icons.Outlined.Videocam, contentDescription = "Video call")
            }
            IconButton(onClick = chatViewModel::startAudioCall, enabled = !calling) {
                Icon(Icons.Outlined.Call, contentDescription = "Phone call")
            }
        }
        // One progress bar covers both the first load and older pages.
        if (state.isLoadingConversation || state.isLoadingOlderMessages) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        state.chatError?.let { ErrorText(it) }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // runCatching stops a link that no app can open, which makes startActivity throw, from
            // crashing the screen.
            items(state.messages, key = { it.id }) { message ->
                MessageBubble(message) { url ->
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
        }
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Like the login fields, the draft lives in view model state and updates on each
            // keystroke.
            OutlinedTextField(
                value = state.draftMessage,
                onValueChange = chatViewModel::onDraftChanged,
                label = ChatAppFixedContent.messageFieldLabel,
                placeholder = ChatAppFixedContent.messageFieldPlaceholder,
                modifier = Modifier.weight(1f),
            )
            // Disabled while a send is in progress, so one tap sends one message.
            IconButton(onClick = chatViewModel::sendMessage, enabled = !state.isSendingMessage) {
                Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "Send")
            }
        }
    }
}

/** Own messages sit on the right in the primary container colour, received ones on the left. */
@Composable
private fun MessageBubble(message: ChatMessage, onOpenAttachment: (String) -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (message.isOwn) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            modifier = Modifier
                .background(if (message.isOwn) colors.primaryContainer else colors.surfaceVariant, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Body and attachment are each optional, so a bubble can show either one, both, or
            // only the status line.
            if (message.body.isNotBlank()) {
                Text(message.body, color = if (message.isOwn) colors.onPrimaryContainer else colors.onSurfaceVariant)
            }
            if (message.attachmentUrl.isNotBlank()) {
                // A blank original name falls back to "Attachment", so the link always has text to
                // tap.
                Text(
                    text = message.attachmentOriginalName.ifBlank { "Attachment" },
                    color = colors.primary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onOpenAttachment(message.attachmentUrl) },
                )
            }
            if (message.isOwn) {
                // Only own messages carry a status line, showing "Seen" once isSeen is true and
                // "Sent" before that.
                Text(if (message.isSeen) "Seen" else "Sent", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun MoreMenu(chatViewModel: ChatViewModel) {
    // Menu is the list itself, and any other value shows that entry's page. The choice resets when
    // MoreMenu leaves composition.
    var entry by remember { mutableStateOf(MoreMenuSection.Menu) }
    if (entry != MoreMenuSection.Menu) {
        // Registered only while a page is shown, so back on the menu list goes to the outer
        // handlers.
        BackHandler { entry = MoreMenuSection.Menu }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { entry = MoreMenuSection.Menu }, content = ChatAppFixedContent.backToMenuIcon)
                Text(entry.label, fontWeight = FontWeight.Bold)
            }
            // Any entry not named here, Calendar included, opens the calendar page.
            val path = when (entry) {
                MoreMenuSection.Connections -> CONNECTIONS_PATH
                MoreMenuSection.Lectures -> LECTURES_PATH
                MoreMenuSection.Files -> FILES_PATH
                else -> CALENDAR_PATH
            }
            // Weight leaves room below the page for the full-width back button.
            Box(modifier = Modifier.weight(1f)) {
                EmbeddedSitePage(chatViewModel, path, EmbeddedSiteLayoutMode.Standard)
            }
            TextButton(onClick = { entry = MoreMenuSection.Menu }, modifier = Modifier.fillMaxWidth(), content = { ChatAppFixedContent.backToMenuLabel() })
        }
        // Returning here keeps the menu list from being drawn under the page.
        return
    }
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Text(MoreMenuSection.Menu.label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // Menu is left out of the list and used as the heading instead.
        MoreMenuSection.entries.filter { it != MoreMenuSection.Menu }.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { entry = item }.padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(item.icon, contentDescription = null)
                Text(item.label)
            }
        }
    }
}

/**
 * The site's page at path in a WebView with the session cookie. Desktop lays it out as a wide page
 * without the mobile flag; Standard and Community are the site's mobile layout.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun EmbeddedSitePage(chatViewModel: ChatViewModel, path: String, mode: EmbeddedSiteLayoutMode) {
    // Remembered per path and mode, so the URL is built once per page. mobileApp is true for every
    // mode except Desktop.
    val url = remember(path, mode) { chatViewModel.buildEmbeddedPageUrl(path, mobileApp = mode != EmbeddedSiteLayoutMode.Desktop) }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            CookieManager.getInstance().setCookie(url, chatViewModel.currentSessionCookie())
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Wide viewport and overview mode are on only for Desktop, so the WebView fits a
                // wide page to the screen; the other modes render at device width.
                settings.useWideViewPort = mode == EmbeddedSiteLayoutMode.Desktop
                settings.loadWithOverviewMode = mode == EmbeddedSiteLayoutMode.Desktop
                // Setting a WebViewClient keeps followed links inside this WebView instead of
                // handing them to a browser.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        onRelease = { it.destroy() },
    )
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ConferenceScreen(conference: ActiveConference, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val latestContext = rememberUpdatedState(context)
    val latestOnBack = rememberUpdatedState(onBack)
    // Keyed on conference, so a new conference starts with no permission and no errors. The
    // unkeyed states below survive a conference change.
    val permissionsReady = remember(conference) { mutableStateOf(false) }
    val permissionError = remember(conference) { mutableStateOf<String?>(null) }
    val conferenceError = remember(conference) { mutableStateOf<String?>(null) }
    val closeRequested = remember { mutableStateOf(false) }
    val activeWebView = remember { mutableStateOf<WebView?>(null) }
    val pendingPermissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    // The chrome client receives this State, so it always calls the latest lambda. A request that
    // arrives before permission is ready is parked, and it replaces any request parked earlier.
    val permissionRequestHandler = rememberUpdatedState<(PermissionRequest) -> Unit> { request ->
        if (permissionsReady.value) request.grant(request.resources) else pendingPermissionRequest.value = request
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val granted = results.isNotEmpty() && results.values.all { it }
        permissionsReady.value = granted
        permissionError.value = if (granted) null else "Camera or microphone access is needed for this call."
    }
    // closeRequested is set before onBack runs, so the flag is already true for every object that
    // shares it.
    val leave = {
        closeRequested.value = true
        onBack()
    }
    BackHandler(onBack = leave)

    // Runs the permission check once per conference; the Grant access button runs the same check
    // again.
    LaunchedEffect(conference) {
        checkConferencePermissions(conference, permissionLauncher, permissionsReady, permissionError, conferenceError, context)
    }
    LaunchedEffect(permissionsReady.value) {
        val request = pendingPermissionRequest.value
        // When permission arrives, a request parked before it is granted the resources it asked
        // for and then cleared, so it is not granted twice from here.
        if (permissionsReady.value && request != null) {
            request.grant(request.resources)
            pendingPermissionRequest.value = null
        }
    }
    val activity = context.findActivity()
    DisposableEffect(activity) {
        // Keeps the screen on while the call is shown; the returned object is what runs when this
        // effect is disposed.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ActivityWindowDisposable(activity)
    }
    DisposableEffect(Unit) {
        val audioManager = context.getSystemService(AudioManager::class.java)
        // Asks for full audio focus for voice speech. runCatching turns a failure into no focus
        // instead of a crash, and a null AudioManager skips the request.
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        runCatching { audioManager?.requestAudioFocus(focusRequest) }
        AudioFocusDisposable(audioManager, focusRequest)
    }
    DisposableEffect(lifecycleOwner) {
        // Goes through activeWebView because the view is only created later in factory; until
        // then, pause and resume events do nothing.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> activeWebView.value?.onPause()
                Lifecycle.Event.ON_RESUME -> activeWebView.value?.onResume()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(Unit) {
        // The disposal object gets the WebView holder and the close flag, which it reads when the
        // screen leaves.
        ConferenceWebViewDisposable(activeWebView, closeRequested)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = leave, content = ChatAppFixedContent.leaveCallIcon)
            Text(conference.title, fontWeight = FontWeight.Bold)
        }
        // The error stays until a new check succeeds, with a button that runs the permission check
        // again.
        permissionError.value?.let { message ->
            ErrorText(message)
            TextButton(
                onClick = {
                    checkConferencePermissions(conference, permissionLauncher, permissionsReady, permissionError, conferenceError, context)
                },
                content = ChatAppFixedContent.grantAccessLabel,
            )
        }
        conferenceError.value?.let { message ->
            ErrorText(message)
            Row {
                TextButton(
                    onClick = {
                        conferenceError.value = null
                        activeWebView.value?.reload()
                    },
                    content = ChatAppFixedContent.retryCallLabel,
                )
                TextButton(onClick = leave, content = ChatAppFixedContent.backToChatLabel)
            }
        }
        // The WebView is created only once permission is granted, so the page never starts without
        // camera and microphone access.
        if (permissionsReady.value) {
            AndroidView(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                factory = { viewContext ->
                    CookieManager.getInstance().apply {
                        setAcceptCookie(true)
                        // Cookies are accepted and the conference cookie is set before loadUrl, so
                        // the first request is already signed in.
                        setCookie(conference.url, conference.sessionCookie)
                    }
                    WebView(viewContext).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Lets call media play without a tap on the page.
                        settings.mediaPlaybackRequiresUserGesture = false
                        // The bridge gets State holders instead of plain values, so after a
                        // recomposition it still reaches the current context and back action.
                        addJavascriptInterface(
                            ConferenceBridge(latestContext, closeRequested, latestOnBack, conferenceError),
                            CONFERENCE_BRIDGE_NAME,
                        )
                        webViewClient = ConferenceWebViewClient(closeRequested, conferenceError, activeWebView)
                        webChromeClient = ConferenceChromeClient(
                            permissionRequestHandler,
                            pendingPermissionRequest,
                            closeRequested,
                            conferenceError,
                        )
                        // Stored before loadUrl, so the lifecycle observer, the Retry button and
                        // the disposal object can reach the view from outside factory.
                        activeWebView.value = this
                        loadUrl(conference.url)
                    }
                },
            )
        }
    }
}

@Composable
private fun ErrorText(message: String) {
    // Every error message on these screens uses this same colour and padding.
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
    )
}
