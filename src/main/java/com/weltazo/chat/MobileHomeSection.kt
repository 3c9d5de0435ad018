/*
 * Lists the sections of the mobile home navigation, each with the label shown to the user and an
 * outlined icon. Declaration order sets each entry's ordinal.
 */
package com.weltazo.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MarkChatUnread
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class MobileHomeSection(
    val label: String,
    val icon: ImageVector
) {
    Community("Community", Icons.Outlined.PeopleAlt),
    /**
     * The label shown differs from the entry name.
     */
    Market("Members Exchange", Icons.Outlined.Storefront),
    Chat("Chat", Icons.Outlined.MarkChatUnread),
    More("More", Icons.Outlined.MoreHoriz),
}
