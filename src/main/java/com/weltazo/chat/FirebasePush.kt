/*
 * Shared string constants for push kinds and the data key carrying them.
 */
package com.weltazo.chat

const val PUSH_TYPE_MESSAGE = "message"
const val PUSH_TYPE_REQUEST = "request"
const val PUSH_DATA_TYPE_KEY = "push_type"
