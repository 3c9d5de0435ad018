/*
 * Serializable pairing of a count and an HTML string; absent fields decode as 0 and empty string.
 */
package com.weltazo.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendsEnvelope(
    val count: Int = 0,
    val html: String = "",
)
