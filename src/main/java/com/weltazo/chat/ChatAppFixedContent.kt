/*
 * Keeps the app's fixed labels, titles and icons as composable lambdas stored in object
 * properties, so callers can pass them straight into the content slots of Material3 components.
 * Each lambda's receiver type matches the slot it fits. RowScope lambdas fit button content. Plain
 * lambdas fit text-field labels and bar titles. The ColumnScope lambda fills a Card, and the
 * LazyItemScope lambda fills a lazy list item. Each lambda is created once when the object
 * initializes, so every caller reuses the same instance. Only chatHeaderCard depends on another
 * property, which makes declaration order matter there.
 */
package com.weltazo.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the WeltazoChatApp screens.
internal object ChatAppFixedContent {
    /**
     * The RowScope receiver is what lets this lambda be passed as a Material3 button's content. A
     * plain () -> Unit lambda would not match that parameter type.
     */
    internal val changeCommunityLabel: @Composable RowScope.() -> Unit = {
        Text("Change")
    }

    internal val emailFieldLabel: @Composable () -> Unit = {
        Text("Email or admin")
    }

    internal val passwordFieldLabel: @Composable () -> Unit = {
        Text("Password")
    }

    internal val cancelTenantSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val communityNameFieldLabel: @Composable () -> Unit = {
        Text("Community name")
    }

    /**
     * The tint reads MaterialTheme at composition, so the icon takes the error color of whatever
     * theme encloses the caller rather than a fixed color.
     */
    internal val removeRecentCommunityIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Remove recent community",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val confirmRemovalLabel: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    internal val cancelRemovalLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val removeCommunityTitle: @Composable () -> Unit = {
        Text("Remove community")
    }

    internal val appTitle: @Composable () -> Unit = {
        Text("Iconic Communities")
    }

    /**
     * Differs from refreshChatsIcon only in contentDescription, which is the text accessibility
     * services announce for the icon.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "Refresh",
        )
    }

    internal val communitySettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "Community settings",
        )
    }

    internal val logoutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Logout,
            contentDescription = "Log out",
        )
    }

    /**
     * Draws the same ArrowBack icon and "Back" description as closeConversationIcon and
     * leaveCallIcon. Because these are separate properties, editing one leaves the other two
     * unchanged.
     */
    internal val backToMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

    /**
     * fillMaxWidth plus centered alignment centers the word within whatever width the parent slot
     * gives. maxLines = 2 lets narrow slots wrap the text once before it is cut off.
     */
    internal val backToMenuLabel: @Composable () -> Unit = {
        Text(
            text = "Back",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }

    /**
     * The ColumnScope receiver matches Card's content parameter, which is why chatHeaderCard can
     * pass this lambda directly. The padding spaces the text inside the card's edges.
     */
    internal val chatHeaderTitle: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Chat",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * The card reuses chatHeaderTitle as its content, so that val must stay declared above
     * this one. Object properties initialize in textual order, and a reference to a later val
     * would read null here.
     */
    internal val chatHeaderCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            content = chatHeaderTitle,
        )
    }

    /**
     * Identical in drawing and description to backToMenuIcon.
     */
    internal val closeConversationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val refreshChatsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "Refresh chats",
        )
    }

    /**
     * Same icon and description as communitySettingsIcon, kept as its own property.
     */
    internal val chatListSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "Community settings",
        )
    }

    internal val messageFieldLabel: @Composable () -> Unit = {
        Text("Message")
    }

    /**
     * Placeholder text for the message field, kept separate from messageFieldLabel so each can
     * change without affecting the other.
     */
    internal val messageFieldPlaceholder: @Composable () -> Unit = {
        Text("Write your message")
    }

    /**
     * Like the other RowScope labels, this can only be used where the slot expects a RowScope
     * receiver, such as button content.
     */
    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    internal val leaveCallIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val grantAccessLabel: @Composable RowScope.() -> Unit = {
        Text("Grant access")
    }

    internal val retryCallLabel: @Composable RowScope.() -> Unit = {
        Text("Retry call")
    }

    /**
     * The final RowScope button label. New labels for button slots need this same receiver type to
     * be accepted.
     */
    internal val backToChatLabel: @Composable RowScope.() -> Unit = {
        Text("Back to chat")
    }
}
