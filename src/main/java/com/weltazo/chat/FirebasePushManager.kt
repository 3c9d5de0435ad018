/*
 * Sets up Firebase messaging when needed and fetches this device's push token. ensureInitialized
 * first reuses an app that already exists, then tries default initialization, then builds options
 * from the literal values; each successful path enables messaging auto-init. currentToken runs
 * that setup first, then waits off the main thread for the token and reports every failure through
 * a Result instead of throwing.
 */
package com.weltazo.chat

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FirebasePushManager {
    fun isConfigured(): Boolean {
        return "YOUR_FIREBASE_API_KEY".isNotBlank() &&
            "YOUR_FIREBASE_APP_ID".isNotBlank() &&
            "YOUR_FIREBASE_PROJECT_ID".isNotBlank() &&
            "YOUR_GCM_SENDER_ID".isNotBlank()
    }

    fun ensureInitialized(context: Context): Boolean {
        return runCatching {
            // Existing apps are checked first, because initializing a default app a second time
            // throws.
            if (FirebaseApp.getApps(context).isNotEmpty()) {
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                true
            } else if (FirebaseApp.initializeApp(context) != null) {
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                true
            } else if (!isConfigured()) {
                false
            } else {
                val options = FirebaseOptions.Builder()
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setApplicationId("YOUR_FIREBASE_APP_ID")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setGcmSenderId("YOUR_GCM_SENDER_ID")
                    .build()
                FirebaseApp.initializeApp(context, options)
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                true
            }
        }.getOrElse { false }
    }

    suspend fun currentToken(context: Context): Result<String> {
        if (!ensureInitialized(context)) {
            return Result.failure(IllegalStateException("Firebase push is not configured for this build."))
        }
        return runCatching {
            withContext(Dispatchers.IO) {
                // Tasks.await blocks, so it runs on Dispatchers.IO; after 15 seconds it throws a
                // TimeoutException, which runCatching turns into a failure.
                val token = Tasks.await(FirebaseMessaging.getInstance().token, 15, TimeUnit.SECONDS)
                // A token that is blank after trimming counts as a failure; a non-blank token is
                // returned trimmed.
                token.trim().ifBlank {
                    throw IllegalStateException("Firebase did not return a push token.")
                }
            }
        }
    }
}
