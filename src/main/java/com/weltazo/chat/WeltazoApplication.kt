/*
 * At process start, creates the notification channels and initialises push, ignoring any failure.
 * MainActivity repeats both calls.
 */
package com.weltazo.chat

import android.app.Application

class WeltazoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching { ChatNotificationController.ensureChannels(this) }
        runCatching { FirebasePushManager.ensureInitialized(this) }
    }
}
