package com.weltazo.chat

/**
 * Internal, so the screens of this module can lay out embedded site pages with these modes.
 */
internal enum class EmbeddedSiteLayoutMode {
    Standard,
    Community,
    Desktop
}
