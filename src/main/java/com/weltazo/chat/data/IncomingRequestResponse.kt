/*
 * Wraps at most one incoming request; a missing or null request key decodes to null.
 */
package com.weltazo.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class IncomingRequestResponse(
    val request: IncomingRequestEnvelope? = null,
)
