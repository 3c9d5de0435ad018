/*
 * Maps the app's named colors onto Material 3 light and dark color schemes and wraps content in
 * MaterialTheme with one of them. The darkTheme flag picks the scheme; it follows the system
 * setting unless a caller passes it.
 */
package com.weltazo.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once when the file loads and shared by every use of the theme. Each role is set from a
 * named color, and error is set only here, so the dark scheme keeps darkColorScheme's own error
 * colors.
 */
private val LightColors = lightColorScheme(
    primary = WeltazoPrimary,
    onPrimary = WeltazoOnPrimary,
    primaryContainer = WeltazoPrimaryContainer,
    onPrimaryContainer = WeltazoOnPrimaryContainer,
    secondary = WeltazoSecondary,
    onSecondary = WeltazoOnSecondary,
    secondaryContainer = WeltazoSecondaryContainer,
    onSecondaryContainer = WeltazoOnSecondaryContainer,
    tertiary = WeltazoTertiary,
    onTertiary = WeltazoOnTertiary,
    tertiaryContainer = WeltazoTertiaryContainer,
    onTertiaryContainer = WeltazoOnTertiaryContainer,
    error = WeltazoError,
    background = WeltazoBackground,
    onBackground = WeltazoOnBackground,
    surface = WeltazoSurface,
    onSurface = WeltazoOnSurface,
    surfaceVariant = WeltazoSurfaceVariant,
    onSurfaceVariant = WeltazoOnSurfaceVariant,
    outline = WeltazoOutline,
)

/**
 * Mirrors the light scheme role for role with the Dark variants, except error, which stays at the
 * library default.
 */
private val DarkColors = darkColorScheme(
    primary = WeltazoPrimaryDark,
    onPrimary = WeltazoOnPrimaryDark,
    primaryContainer = WeltazoPrimaryContainerDark,
    onPrimaryContainer = WeltazoOnPrimaryContainerDark,
    secondary = WeltazoSecondaryDark,
    onSecondary = WeltazoOnSecondaryDark,
    secondaryContainer = WeltazoSecondaryContainerDark,
    onSecondaryContainer = WeltazoOnSecondaryContainerDark,
    tertiary = WeltazoTertiaryDark,
    onTertiary = WeltazoOnTertiaryDark,
    tertiaryContainer = WeltazoTertiaryContainerDark,
    onTertiaryContainer = WeltazoOnTertiaryContainerDark,
    background = WeltazoBackgroundDark,
    onBackground = WeltazoOnBackgroundDark,
    surface = WeltazoSurfaceDark,
    onSurface = WeltazoOnSurfaceDark,
    surfaceVariant = WeltazoSurfaceVariantDark,
    onSurfaceVariant = WeltazoOnSurfaceVariantDark,
    outline = WeltazoOutlineDark,
)

/** The app's Material 3 theme: Color.kt's light scheme, or its dark one when the system is dark. */
@Composable
fun WeltazoChatTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Passing darkTheme explicitly overrides the system setting, as a preview or test may do.
    // Content is passed through unchanged.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
