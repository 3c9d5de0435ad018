/*
 * Groups an index, an offset and the earlier item count, compared by value.
 */
package com.weltazo.chat

internal data class OlderMessageAnchor(
    val index: Int,
    val offset: Int,
    val previousCount: Int,
)
