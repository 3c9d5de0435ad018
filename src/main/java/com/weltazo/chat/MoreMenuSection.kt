/*
 * Lists the pages reachable from the More menu, each with a display label and an outlined icon.
 * Menu uses the same label and icon as MobileHomeSection.More.
 */
package com.weltazo.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class MoreMenuSection(
    val label: String,
    val icon: ImageVector
) {
    Menu("More", Icons.Outlined.MoreHoriz),
    Connections("My connections", Icons.Outlined.PeopleAlt),
    Lectures("Live lectures", Icons.Outlined.Videocam),
    Files("Files", Icons.Outlined.Folder),
    Calendar("Calendar", Icons.Outlined.Event),
}
