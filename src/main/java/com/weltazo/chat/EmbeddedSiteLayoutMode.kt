package com.weltazo.chat

/**
 * File-private, so these modes can be referenced only from this file.
 */
private enum class EmbeddedSiteLayoutMode {
    Standard,
    Community,
    Desktop
}
