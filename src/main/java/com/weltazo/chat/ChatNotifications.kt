/*
 * Shared names and numbers for the notification and sync code: channel and group ids, base values
 * added to friendship or request ids, the summary's fixed tag and id, the intent extra key, and
 * WorkManager job names. Fifteen minutes is WorkManager's minimum periodic interval.
 */
package com.weltazo.chat

internal const val MESSAGE_CHANNEL_ID = "weltazo_messages"
internal const val REQUEST_CHANNEL_ID = "weltazo_requests"
internal const val MESSAGE_NOTIFICATION_GROUP = "weltazo_messages_group"

internal const val MESSAGE_NOTIFICATION_ID_BASE = 9200
internal const val REQUEST_NOTIFICATION_ID_BASE = 10100
internal const val MESSAGE_SUMMARY_NOTIFICATION_ID = 9100
internal const val MESSAGE_SUMMARY_NOTIFICATION_TAG = "messages-summary"

const val EXTRA_NOTIFICATION_FRIENDSHIP_ID = "notification_friendship_id"

internal const val PERIODIC_BACKGROUND_SYNC_WORK_NAME = "weltazo-background-sync"
internal const val IMMEDIATE_BACKGROUND_SYNC_WORK_NAME = "weltazo-background-sync-now"
internal const val BACKGROUND_SYNC_INTERVAL_MINUTES = 15L
