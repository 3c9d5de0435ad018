package com.weltazo.chat

private const val MESSAGE_CHANNEL_ID = "weltazo_messages"
private const val REQUEST_CHANNEL_ID = "weltazo_requests"
private const val MESSAGE_NOTIFICATION_GROUP = "weltazo_messages_group"

private const val MESSAGE_NOTIFICATION_ID_BASE = 9200
private const val REQUEST_NOTIFICATION_ID_BASE = 10100
private const val MESSAGE_SUMMARY_NOTIFICATION_ID = 9100
private const val MESSAGE_SUMMARY_NOTIFICATION_TAG = "messages-summary"

const val EXTRA_NOTIFICATION_FRIENDSHIP_ID = "notification_friendship_id"

private const val PERIODIC_BACKGROUND_SYNC_WORK_NAME = "weltazo-background-sync"
private const val IMMEDIATE_BACKGROUND_SYNC_WORK_NAME = "weltazo-background-sync-now"
private const val BACKGROUND_SYNC_INTERVAL_MINUTES = 15L
