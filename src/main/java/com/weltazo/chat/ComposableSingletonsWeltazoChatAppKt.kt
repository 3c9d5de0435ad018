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
internal object `ComposableSingletons$WeltazoChatAppKt` {
    internal val `lambda$1952704789`: @Composable RowScope.() -> Unit = {
        Text("Change")
    }

    internal val `lambda$-491016768`: @Composable () -> Unit = {
        Text("Email or admin")
    }

    internal val `lambda$459087849`: @Composable () -> Unit = {
        Text("Password")
    }

    internal val `lambda$1960687256`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$442808851`: @Composable () -> Unit = {
        Text("Community name")
    }

    /**
     * The error tint marks this as a destructive action. The content description is what
     * accessibility services read for the icon.
     */
    internal val `lambda$1834606839`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Remove recent community",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$1456755059`: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    internal val `lambda$1400032642`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-460338297`: @Composable () -> Unit = {
        Text("Remove community")
    }

    internal val `lambda$-115368692`: @Composable () -> Unit = {
        Text("Iconic Communities")
    }

    internal val `lambda$-585918178`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "Refresh",
        )
    }

    internal val `lambda$-261498411`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "Community settings",
        )
    }

    internal val `lambda$961104214`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Logout,
            contentDescription = "Log out",
        )
    }

    /**
     * This and the other "Back" icons are separate instances, so editing one leaves the others
     * unchanged.
     */
    internal val `lambda$208375849`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

    /**
     * The text is centered across the full width because TextAlign only positions text within its
     * own bounds. Up to two lines are shown before truncation.
     */
    internal val `lambda$-919124564`: @Composable () -> Unit = {
        Text(
            text = "Back",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }

    /**
     * The receiver is ColumnScope because it is passed as Card content, which is typed
     * ColumnScope.() -> Unit.
     */
    internal val `lambda$2102422006`: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Chat",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * The card reuses `lambda$2102422006` as its content, so that val must stay declared above
     * this one. Object properties initialize in textual order, and a reference to a later val
     * would read null here.
     */
    internal val `lambda$-1014740220`: @Composable LazyItemScope.() -> Unit = {
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            content = `lambda$2102422006`,
        )
    }

    internal val `lambda$-1275894266`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val `lambda$-1159336163`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "Refresh chats",
        )
    }

    internal val `lambda$720190460`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "Community settings",
        )
    }

    internal val `lambda$-537118304`: @Composable () -> Unit = {
        Text("Message")
    }

    internal val `lambda$1552206625`: @Composable () -> Unit = {
        Text("Write your message")
    }

    internal val `lambda$-246397419`: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    internal val `lambda$622468025`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val `lambda$-1176814340`: @Composable RowScope.() -> Unit = {
        Text("Grant access")
    }

    internal val `lambda$-519012626`: @Composable RowScope.() -> Unit = {
        Text("Retry call")
    }

    internal val `lambda$1381556887`: @Composable RowScope.() -> Unit = {
        Text("Back to chat")
    }
}
