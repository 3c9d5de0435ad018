/*
 * Serializable error body; both fields default to null when absent from input.
 */
package com.weltazo.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val error: String? = null,
    val message: String? = null,
)
