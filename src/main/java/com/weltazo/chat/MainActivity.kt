/*
 * Hosts the Compose chat screen and ties its lifecycle to notifications and background sync. A
 * launch or new intent that carries a positive friendship id is queued in the repository, its
 * notification is cleared and the view model is told to open that conversation. onStart marks the
 * app as in the foreground, clears all notifications and asks for notification permission at most
 * once per launch. onStop marks it as in the background and, with a session, schedules sync.
 * Platform and push calls are wrapped in runCatching so that a failure there does not stop the
 * activity.
 */
package com.weltazo.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.weltazo.chat.data.WeltazoRepository
import com.weltazo.chat.ui.theme.WeltazoChatTheme

class MainActivity : ComponentActivity() {
    private val repository by lazy { WeltazoRepository(applicationContext) }
    private val chatViewModel: ChatViewModel by viewModels {
        ChatViewModel.factory(applicationContext)
    }
    /**
     * Lives only as long as this activity instance, so a recreated or relaunched activity may ask
     * again.
     */
    private var notificationPermissionRequestedThisLaunch = false
    /**
     * Registered as a field so it exists before the activity starts. Only a grant marks the prompt
     * as done; a denial leaves it unmarked.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                repository.markNotificationPermissionPrompted()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        runCatching { ChatNotificationController.ensureChannels(this) }
        runCatching { FirebasePushManager.ensureInitialized(this) }
        setContent {
            WeltazoChatTheme {
                WeltazoChatApp(chatViewModel = chatViewModel)
            }
        }
        // A recreation keeps the intent it was handed, which was handled already.
        if (savedInstanceState == null) {
            handleLaunchIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this tap rather than the
        // original launch intent.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        repository.setAppInForeground(true)
        runCatching { ChatNotificationController.clearAll(this) }
        if (repository.hasSession()) {
            runCatching { chatViewModel.refreshPushRegistration() }
            runCatching { syncBackgroundNotifications() }
        }
        runCatching { requestNotificationPermissionIfNeeded() }
    }

    override fun onStop() {
        repository.setAppInForeground(false)
        if (repository.hasSession()) {
            runCatching { syncBackgroundNotifications() }
            runCatching { ChatBackgroundSyncScheduler.enqueueImmediate(this) }
        }
        super.onStop()
    }

    private fun handleLaunchIntent(intent: Intent?) {
        // Reads the extra through its string form, so both numeric and text values parse. For
        // example, 42 or "42" gives 42, while a missing extra or "abc" gives 0, and 0 is ignored
        // below.
        val friendshipId = intent?.takeIf { it.hasExtra(EXTRA_NOTIFICATION_FRIENDSHIP_ID) }
            ?.extras
            ?.get(EXTRA_NOTIFICATION_FRIENDSHIP_ID)
            ?.toString()
            ?.toIntOrNull()
            ?: 0
        if (friendshipId > 0) {
            repository.queueNotificationOpenFriendshipId(friendshipId)
            ChatNotificationController.clearConversation(this, friendshipId)
            chatViewModel.handleNotificationTarget(friendshipId)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Below Android 13 no runtime permission is needed to post notifications, so there is
        // nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val alreadyGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (alreadyGranted) {
            repository.markNotificationPermissionPrompted()
            return
        }
        // Ask at most once per launch so a denial does not re-prompt on every start.
        if (notificationPermissionRequestedThisLaunch) {
            return
        }
        notificationPermissionRequestedThisLaunch = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun syncBackgroundNotifications() {
        // Without a session, no periodic work is kept. All of it is cancelled instead.
        if (!repository.hasSession()) {
            ChatBackgroundSyncScheduler.cancelAll(this)
            return
        }
        ChatBackgroundSyncScheduler.ensureScheduled(this)
        // Without a registered push token, a sync runs right away instead of waiting for the
        // schedule.
        if (!repository.hasRegisteredPushToken()) {
            ChatBackgroundSyncScheduler.enqueueImmediate(this)
        }
    }
}
