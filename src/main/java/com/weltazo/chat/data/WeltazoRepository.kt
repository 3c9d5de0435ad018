package com.weltazo.chat.data

/**
 * Upper bound on how many recent tenants are kept.
 */
private const val MAX_RECENT_TENANTS = 12
