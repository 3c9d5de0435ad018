/*
 * Schedules and cancels WorkManager runs of ChatNotificationWorker: a periodic sync every
 * BACKGROUND_SYNC_INTERVAL_MINUTES and an on-demand one-time sync, both of which need a connected
 * network. Unique work names keep at most one periodic and one immediate job queued. Each public
 * method wraps its WorkManager calls in runCatching, so any exception is swallowed and the caller
 * gets no sign that scheduling failed.
 */
package com.weltazo.chat

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ChatBackgroundSyncScheduler {
    fun ensureScheduled(context: Context) {
        runCatching {
            val request = PeriodicWorkRequestBuilder<ChatNotificationWorker>(
                BACKGROUND_SYNC_INTERVAL_MINUTES,
                TimeUnit.MINUTES
            )
                .setConstraints(syncConstraints())
                .build()
            // With UPDATE, an existing periodic job under the same name is updated in place rather
            // than replaced, so repeated calls don't stack duplicate jobs.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                PERIODIC_BACKGROUND_SYNC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }

    fun enqueueImmediate(context: Context) {
        runCatching {
            val request = OneTimeWorkRequestBuilder<ChatNotificationWorker>()
                .setConstraints(syncConstraints())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // REPLACE cancels any pending or running immediate sync and enqueues this one instead.
            // RUN_AS_NON_EXPEDITED_WORK_REQUEST lets the request fall back to ordinary work once
            // the app's expedited quota is used up.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                IMMEDIATE_BACKGROUND_SYNC_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }

    /**
     * Both cancellations share one runCatching, so if the first throws, the second is not
     * attempted.
     */
    fun cancelAll(context: Context) {
        runCatching {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(
                PERIODIC_BACKGROUND_SYNC_WORK_NAME
            )
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(
                IMMEDIATE_BACKGROUND_SYNC_WORK_NAME
            )
        }
    }

    private fun syncConstraints(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
}
