/*
 * Outcome of a community choice: the normalized slug, its server URL, and whether the choice
 * changed anything.
 */
package com.weltazo.chat.data

data class TenantSelectionResult(
    val tenantSlug: String,
    val serverUrl: String,
    val changed: Boolean
)
