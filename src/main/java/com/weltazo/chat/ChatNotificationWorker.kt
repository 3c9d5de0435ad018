/*
 * Runs one background sync of chat notifications. It fetches the friends list and the current
 * incoming request from the repository, then updates the unread summary and posts at most one new
 * alert. With no session, or on an AuthenticationException from either fetch, it clears
 * notifications, notification state and both scheduled jobs and ends with success; any other fetch
 * error returns retry. While the app is in the foreground it clears notifications instead of
 * posting. lastBackgroundNotificationRequestId persists across runs, so the same request is not
 * alerted twice.
 */
package com.weltazo.chat

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.weltazo.chat.data.AuthenticationException
import com.weltazo.chat.data.WeltazoRepository

class ChatNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val repository = WeltazoRepository(applicationContext)
        // When there is no session, this also cancels the periodic job that runs this worker.
        if (!repository.hasSession()) {
            ChatNotificationController.clearAll(applicationContext)
            repository.clearNotificationState()
            ChatBackgroundSyncScheduler.cancelAll(applicationContext)
            return Result.success()
        }

        val friendsResult = repository.fetchFriends()
        friendsResult.exceptionOrNull()?.let { error ->
            return handleWorkerFailure(repository, error)
        }
        val friends = friendsResult.getOrThrow()

        val incomingResult = repository.fetchIncomingRequest()
        incomingResult.exceptionOrNull()?.let { error ->
            return handleWorkerFailure(repository, error)
        }
        // A successful fetch may carry no request, and that null just skips the alert step.
        val incomingRequest = incomingResult.getOrNull()

        // This check comes after the fetches, so a session error is still handled while the app is
        // in the foreground.
        if (repository.isAppInForeground()) {
            ChatNotificationController.clearAll(applicationContext)
            return Result.success()
        }

        // Negative counts are clamped so they can't offset the others: counts 2, -1 and 3 sum to
        // 5.
        val unreadTotal = friends.sumOf { friend -> friend.unreadCount.coerceAtLeast(0) }
        ChatNotificationController.ensureChannels(applicationContext)
        ChatNotificationController.syncUnreadSummary(applicationContext, unreadTotal)
        val lastNotifiedRequestId = repository.lastBackgroundNotificationRequestId()

        // Only a request newer than the last one alerted is shown. With a saved id of 40, request
        // 40 is skipped and request 41 is shown. The id is saved even when the kind matches
        // neither branch, so an unknown kind is marked as seen without a notification.
        if (incomingRequest != null && incomingRequest.id > lastNotifiedRequestId) {
            when (incomingRequest.kind) {
                "message" ->
                    ChatNotificationController.showMessageNotification(
                        applicationContext,
                        incomingRequest,
                        unreadTotal.coerceAtLeast(1)
                    )

                "request", "audio_call", "video_call", "screen_share" ->
                    ChatNotificationController.showRequestNotification(applicationContext, incomingRequest)
            }
            repository.setLastBackgroundNotificationRequestId(incomingRequest.id)
        }

        // With no unread messages, any conversation notifications still in the message group are
        // cleared.
        if (unreadTotal <= 0) {
            ChatNotificationController.clearMessageNotifications(applicationContext)
        }

        return Result.success()
    }

    /**
     * Any error other than an authentication failure, such as a network failure, asks WorkManager
     * to run the job again with backoff.
     */
    private fun handleWorkerFailure(repository: WeltazoRepository, error: Throwable): Result {
        return when (error) {
            is AuthenticationException -> {
                repository.clearSession()
                repository.clearNotificationState()
                ChatNotificationController.clearAll(applicationContext)
                ChatBackgroundSyncScheduler.cancelAll(applicationContext)
                Result.success()
            }

            else -> Result.retry()
        }
    }
}
