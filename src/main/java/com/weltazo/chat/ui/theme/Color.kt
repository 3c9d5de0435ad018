/*
 * Defines the app's Compose color palette as top-level constants: a light set first, then matching
 * dark variants with the Dark suffix. Roles come in groups: an On* color is meant for content
 * drawn over its base color, and Container colors give lower-emphasis surfaces of the same role.
 */
package com.weltazo.chat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Light-scheme primary role, followed by its content and container colors.
 */
val WeltazoPrimary = Color(0xFF0A8F8C)
val WeltazoOnPrimary = Color(0xFFFFFFFF)
val WeltazoPrimaryContainer = Color(0xFFB4F1EE)
val WeltazoOnPrimaryContainer = Color(0xFF00201F)

val WeltazoSecondary = Color(0xFF4B635D)
val WeltazoOnSecondary = Color(0xFFFFFFFF)
val WeltazoSecondaryContainer = Color(0xFFCDE8E0)
val WeltazoOnSecondaryContainer = Color(0xFF071F1A)

val WeltazoTertiary = Color(0xFF5A5C7E)
val WeltazoOnTertiary = Color(0xFFFFFFFF)
val WeltazoTertiaryContainer = Color(0xFFE0E0FF)
val WeltazoOnTertiaryContainer = Color(0xFF171937)

/**
 * Only one error color is defined here, with no Dark counterpart in this file.
 */
val WeltazoError = Color(0xFFBA1A1A)

val WeltazoBackground = Color(0xFFF4FBF8)
val WeltazoOnBackground = Color(0xFF161D1B)
val WeltazoSurface = Color(0xFFF4FBF8)
val WeltazoOnSurface = Color(0xFF161D1B)

val WeltazoSurfaceVariant = Color(0xFFDAE5E0)
val WeltazoOnSurfaceVariant = Color(0xFF3F4945)
val WeltazoOutline = Color(0xFF6F7975)

/**
 * Dark variants, named like the light ones plus a Dark suffix.
 */
val WeltazoPrimaryDark = Color(0xFF98D5D2)
val WeltazoOnPrimaryDark = Color(0xFF003735)
val WeltazoPrimaryContainerDark = Color(0xFF00504D)
val WeltazoOnPrimaryContainerDark = Color(0xFFB4F1EE)

val WeltazoSecondaryDark = Color(0xFFB1CCC4)
val WeltazoOnSecondaryDark = Color(0xFF1C352F)
val WeltazoSecondaryContainerDark = Color(0xFF334B46)
val WeltazoOnSecondaryContainerDark = Color(0xFFCDE8E0)

val WeltazoTertiaryDark = Color(0xFFC2C4EB)
val WeltazoOnTertiaryDark = Color(0xFF2C2E4D)
val WeltazoTertiaryContainerDark = Color(0xFF434565)
val WeltazoOnTertiaryContainerDark = Color(0xFFE0E0FF)

val WeltazoBackgroundDark = Color(0xFF0E1513)
val WeltazoOnBackgroundDark = Color(0xFFDCE4E1)
val WeltazoSurfaceDark = Color(0xFF0E1513)
val WeltazoOnSurfaceDark = Color(0xFFDCE4E1)

val WeltazoSurfaceVariantDark = Color(0xFF3F4945)
val WeltazoOnSurfaceVariantDark = Color(0xFFBEC9C4)
val WeltazoOutlineDark = Color(0xFF89938E)
