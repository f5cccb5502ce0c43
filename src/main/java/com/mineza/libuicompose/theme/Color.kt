/*
 * Holds the fixed ARGB colour values for six parallel sets: light and dark, each at standard,
 * medium and high contrast. Each set repeats the same 35 role names with a suffix naming its
 * variant, so a scheme is built by taking every value that carries one suffix. Extra success roles
 * follow for five of the sets, and four md_theme_* aliases close the file. All entries are
 * top-level Compose Color constants built from a Long, so they hold no mutable state and need no
 * call order.
 */
package com.mineza.libuicompose.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal packs alpha, red, green and blue bytes in that order. Every value here starts with
 * FF, so every colour is fully opaque; a lower first byte would make that role partly transparent.
 */
val primaryLight = Color(0xFF9e0001)
val onPrimaryLight = Color(0xFFffffff)
val primaryContainerLight = Color(0xFFd9291c)
val onPrimaryContainerLight = Color(0xFFffffff)
val secondaryLight = Color(0xFF00595f)
val onSecondaryLight = Color(0xFFffffff)
val secondaryContainerLight = Color(0xFF00818a)
val onSecondaryContainerLight = Color(0xFFffffff)
/**
 * The tertiary literals use upper-case hex while the other roles use lower case. Kotlin reads both
 * the same way, so the case has no effect on the colour.
 */
val tertiaryLight = Color(0xFF006C49)
val onTertiaryLight = Color(0xFFFFFFFF)
val tertiaryContainerLight = Color(0xFF53BF8E)
val onTertiaryContainerLight = Color(0xFF002718)
val errorLight = Color(0xFFba1a1a)
val onErrorLight = Color(0xFFffffff)
val errorContainerLight = Color(0xFFffdad6)
val onErrorContainerLight = Color(0xFF410002)
/**
 * Background and surface share 0xFFfff8f6 in every light set, and their on-colours share
 * 0xFF281715 in this standard set. Edit them together to keep the paired roles matching.
 */
val backgroundLight = Color(0xFFfff8f6)
val onBackgroundLight = Color(0xFF281715)
val surfaceLight = Color(0xFFfff8f6)
val onSurfaceLight = Color(0xFF281715)
val surfaceVariantLight = Color(0xFFffdad4)
val onSurfaceVariantLight = Color(0xFF5c403b)
val outlineLight = Color(0xFF916f6a)
val outlineVariantLight = Color(0xFFe6bdb7)
/**
 * Scrim is 0xFF000000 in all six sets, whatever the theme or contrast level.
 */
val scrimLight = Color(0xFF000000)
val inverseSurfaceLight = Color(0xFF3f2c29)
val inverseOnSurfaceLight = Color(0xFFffedea)
/**
 * The inverse roles reuse dark-set colours: inversePrimaryLight equals primaryDark (0xFFffb4a8),
 * and inverseSurfaceLight equals inverseOnSurfaceDark (0xFF3f2c29).
 */
val inversePrimaryLight = Color(0xFFffb4a8)
val surfaceDimLight = Color(0xFFf2d3ce)
val surfaceBrightLight = Color(0xFFfff8f6)
/**
 * The five surfaceContainer levels run from Lowest to Highest. The same five values recur
 * unchanged in the medium and high contrast light sets, so a change here has to be copied to both.
 */
val surfaceContainerLowestLight = Color(0xFFffffff)
val surfaceContainerLowLight = Color(0xFFfff0ee)
val surfaceContainerLight = Color(0xFFffe9e6)
val surfaceContainerHighLight = Color(0xFFffe2dd)
val surfaceContainerHighestLight = Color(0xFFfbdbd6)

/**
 * Medium contrast changes the base accent colours but keeps some containers. For example, primary
 * moves from 0xFF9e0001 to 0xFF8c0001, while primaryContainer stays 0xFFd9291c as in the standard
 * set.
 */
val primaryLightMediumContrast = Color(0xFF8c0001)
val onPrimaryLightMediumContrast = Color(0xFFffffff)
val primaryContainerLightMediumContrast = Color(0xFFd9291c)
val onPrimaryContainerLightMediumContrast = Color(0xFFffffff)
val secondaryLightMediumContrast = Color(0xFF004b50)
val onSecondaryLightMediumContrast = Color(0xFFffffff)
val secondaryContainerLightMediumContrast = Color(0xFF00818a)
val onSecondaryContainerLightMediumContrast = Color(0xFFffffff)
val tertiaryLightMediumContrast = Color(0xFF004d33)
val onTertiaryLightMediumContrast = Color(0xFFFFFFFF)
val tertiaryContainerLightMediumContrast = Color(0xFF00855A)
val onTertiaryContainerLightMediumContrast = Color(0xFFFFFFFF)
val errorLightMediumContrast = Color(0xFF8c0009)
val onErrorLightMediumContrast = Color(0xFFffffff)
val errorContainerLightMediumContrast = Color(0xFFda342e)
val onErrorContainerLightMediumContrast = Color(0xFFffffff)
val backgroundLightMediumContrast = Color(0xFFfff8f6)
val onBackgroundLightMediumContrast = Color(0xFF281715)
val surfaceLightMediumContrast = Color(0xFFfff8f6)
val onSurfaceLightMediumContrast = Color(0xFF281715)
val surfaceVariantLightMediumContrast = Color(0xFFffdad4)
val onSurfaceVariantLightMediumContrast = Color(0xFF583c37)
val outlineLightMediumContrast = Color(0xFF775753)
val outlineVariantLightMediumContrast = Color(0xFF95736d)
val scrimLightMediumContrast = Color(0xFF000000)
val inverseSurfaceLightMediumContrast = Color(0xFF3f2c29)
val inverseOnSurfaceLightMediumContrast = Color(0xFFffedea)
val inversePrimaryLightMediumContrast = Color(0xFFffb4a8)
val surfaceDimLightMediumContrast = Color(0xFFf2d3ce)
val surfaceBrightLightMediumContrast = Color(0xFFfff8f6)
val surfaceContainerLowestLightMediumContrast = Color(0xFFffffff)
val surfaceContainerLowLightMediumContrast = Color(0xFFfff0ee)
val surfaceContainerLightMediumContrast = Color(0xFFffe9e6)
val surfaceContainerHighLightMediumContrast = Color(0xFFffe2dd)
val surfaceContainerHighestLightMediumContrast = Color(0xFFfbdbd6)

val primaryLightHighContrast = Color(0xFF4e0000)
val onPrimaryLightHighContrast = Color(0xFFffffff)
/**
 * In the high contrast light set, each container takes the medium set's base colour. Here
 * 0xFF8c0001 equals primaryLightMediumContrast, and the secondary (0xFF004b50), tertiary
 * (0xFF004d33), error (0xFF8c0009) and success (0xFF164d26) containers follow the same rule.
 */
val primaryContainerLightHighContrast = Color(0xFF8c0001)
val onPrimaryContainerLightHighContrast = Color(0xFFffffff)
val secondaryLightHighContrast = Color(0xFF00272a)
val onSecondaryLightHighContrast = Color(0xFFffffff)
val secondaryContainerLightHighContrast = Color(0xFF004b50)
val onSecondaryContainerLightHighContrast = Color(0xFFffffff)
val tertiaryLightHighContrast = Color(0xFF002818)
val onTertiaryLightHighContrast = Color(0xFFFFFFFF)
val tertiaryContainerLightHighContrast = Color(0xFF004d33)
val onTertiaryContainerLightHighContrast = Color(0xFFFFFFFF)
val errorLightHighContrast = Color(0xFF4e0002)
val onErrorLightHighContrast = Color(0xFFffffff)
val errorContainerLightHighContrast = Color(0xFF8c0009)
val onErrorContainerLightHighContrast = Color(0xFFffffff)
val backgroundLightHighContrast = Color(0xFFfff8f6)
val onBackgroundLightHighContrast = Color(0xFF281715)
val surfaceLightHighContrast = Color(0xFFfff8f6)
val onSurfaceLightHighContrast = Color(0xFF000000)
val surfaceVariantLightHighContrast = Color(0xFFffdad4)
val onSurfaceVariantLightHighContrast = Color(0xFF351e1a)
/**
 * Outline and outlineVariant are both 0xFF583c37 here, the same value as
 * onSurfaceVariantLightMediumContrast, so the two outline roles look identical in this set.
 */
val outlineLightHighContrast = Color(0xFF583c37)
val outlineVariantLightHighContrast = Color(0xFF583c37)
val scrimLightHighContrast = Color(0xFF000000)
val inverseSurfaceLightHighContrast = Color(0xFF3f2c29)
val inverseOnSurfaceLightHighContrast = Color(0xFFffffff)
val inversePrimaryLightHighContrast = Color(0xFFffe7e3)
val surfaceDimLightHighContrast = Color(0xFFf2d3ce)
val surfaceBrightLightHighContrast = Color(0xFFfff8f6)
val surfaceContainerLowestLightHighContrast = Color(0xFFffffff)
val surfaceContainerLowLightHighContrast = Color(0xFFfff0ee)
val surfaceContainerLightHighContrast = Color(0xFFffe9e6)
val surfaceContainerHighLightHighContrast = Color(0xFFffe2dd)
val surfaceContainerHighestLightHighContrast = Color(0xFFfbdbd6)

/**
 * The dark values swap with light ones. primaryDark reuses 0xFFffb4a8 from inversePrimaryLight,
 * and onBackgroundDark and onSurfaceDark use 0xFFfbdbd6, which is surfaceContainerHighestLight.
 */
val primaryDark = Color(0xFFffb4a8)
val onPrimaryDark = Color(0xFF690000)
val primaryContainerDark = Color(0xFFcd1f14)
val onPrimaryContainerDark = Color(0xFFffffff)
val secondaryDark = Color(0xFF63d7e1)
val onSecondaryDark = Color(0xFF00363a)
val secondaryContainerDark = Color(0xFF00818a)
val onSecondaryContainerDark = Color(0xFFffffff)
val tertiaryDark = Color(0xFF6fdba8)
val onTertiaryDark = Color(0xFF003824)
val tertiaryContainerDark = Color(0xFF3aaa7b)
val onTertiaryContainerDark = Color(0xFF000502)
val errorDark = Color(0xFFffb4ab)
val onErrorDark = Color(0xFF690005)
val errorContainerDark = Color(0xFF93000a)
val onErrorContainerDark = Color(0xFFffdad6)
/**
 * Background, surface and surfaceDim are all 0xFF1f0f0d in each dark set. In the light sets, by
 * contrast, surfaceBright is the role that matches the background.
 */
val backgroundDark = Color(0xFF1f0f0d)
val onBackgroundDark = Color(0xFFfbdbd6)
val surfaceDark = Color(0xFF1f0f0d)
val onSurfaceDark = Color(0xFFfbdbd6)
val surfaceVariantDark = Color(0xFF5c403b)
val onSurfaceVariantDark = Color(0xFFe6bdb7)
val outlineDark = Color(0xFFac8883)
val outlineVariantDark = Color(0xFF5c403b)
val scrimDark = Color(0xFF000000)
val inverseSurfaceDark = Color(0xFFfbdbd6)
val inverseOnSurfaceDark = Color(0xFF3f2c29)
val inversePrimaryDark = Color(0xFFbd1009)
val surfaceDimDark = Color(0xFF1f0f0d)
val surfaceBrightDark = Color(0xFF493431)
/**
 * This dark surfaceContainer ladder, from 0xFF190a08 up to 0xFF44302d, repeats unchanged in the
 * medium and high contrast dark sets. Its Low step 0xFF281715 is also the light sets'
 * onBackground.
 */
val surfaceContainerLowestDark = Color(0xFF190a08)
val surfaceContainerLowDark = Color(0xFF281715)
val surfaceContainerDark = Color(0xFF2d1b18)
val surfaceContainerHighDark = Color(0xFF382522)
val surfaceContainerHighestDark = Color(0xFF44302d)

/**
 * The medium contrast dark set gives the on-container role of primary, secondary, tertiary and
 * error the value 0xFF000000. Its surface and container values stay as in the standard dark set.
 */
val primaryDarkMediumContrast = Color(0xFFffbaaf)
val onPrimaryDarkMediumContrast = Color(0xFF370000)
val primaryContainerDarkMediumContrast = Color(0xFFff5542)
val onPrimaryContainerDarkMediumContrast = Color(0xFF000000)
val secondaryDarkMediumContrast = Color(0xFF67dbe6)
val onSecondaryDarkMediumContrast = Color(0xFF001a1c)
val secondaryContainerDarkMediumContrast = Color(0xFF10a0aa)
val onSecondaryContainerDarkMediumContrast = Color(0xFF000000)
val tertiaryDarkMediumContrast = Color(0xFF73dfac)
val onTertiaryDarkMediumContrast = Color(0xFF001b0f)
val tertiaryContainerDarkMediumContrast = Color(0xFF3aaa7b)
val onTertiaryContainerDarkMediumContrast = Color(0xFF000000)
val errorDarkMediumContrast = Color(0xFFffbab1)
val onErrorDarkMediumContrast = Color(0xFF370001)
val errorContainerDarkMediumContrast = Color(0xFFff5449)
val onErrorContainerDarkMediumContrast = Color(0xFF000000)
val backgroundDarkMediumContrast = Color(0xFF1f0f0d)
val onBackgroundDarkMediumContrast = Color(0xFFfbdbd6)
val surfaceDarkMediumContrast = Color(0xFF1f0f0d)
val onSurfaceDarkMediumContrast = Color(0xFFfff9f8)
val surfaceVariantDarkMediumContrast = Color(0xFF5c403b)
val onSurfaceVariantDarkMediumContrast = Color(0xFFeac1bb)
val outlineDarkMediumContrast = Color(0xFFc09a94)
val outlineVariantDarkMediumContrast = Color(0xFF9e7b75)
val scrimDarkMediumContrast = Color(0xFF000000)
val inverseSurfaceDarkMediumContrast = Color(0xFFfbdbd6)
val inverseOnSurfaceDarkMediumContrast = Color(0xFF382523)
val inversePrimaryDarkMediumContrast = Color(0xFF960001)
val surfaceDimDarkMediumContrast = Color(0xFF1f0f0d)
val surfaceBrightDarkMediumContrast = Color(0xFF493431)
val surfaceContainerLowestDarkMediumContrast = Color(0xFF190a08)
val surfaceContainerLowDarkMediumContrast = Color(0xFF281715)
val surfaceContainerDarkMediumContrast = Color(0xFF2d1b18)
val surfaceContainerHighDarkMediumContrast = Color(0xFF382522)
val surfaceContainerHighestDarkMediumContrast = Color(0xFF44302d)

/**
 * The high contrast dark set uses 0xFF000000 for every on-colour of the four accent roles and
 * their containers. Each container takes the medium dark base colour; for example,
 * primaryContainer 0xFFffbaaf equals primaryDarkMediumContrast.
 */
val primaryDarkHighContrast = Color(0xFFfff9f8)
val onPrimaryDarkHighContrast = Color(0xFF000000)
val primaryContainerDarkHighContrast = Color(0xFFffbaaf)
val onPrimaryContainerDarkHighContrast = Color(0xFF000000)
val secondaryDarkHighContrast = Color(0xFFeefeff)
val onSecondaryDarkHighContrast = Color(0xFF000000)
val secondaryContainerDarkHighContrast = Color(0xFF67dbe6)
val onSecondaryContainerDarkHighContrast = Color(0xFF000000)
val tertiaryDarkHighContrast = Color(0xFFeefff2)
val onTertiaryDarkHighContrast = Color(0xFF000000)
val tertiaryContainerDarkHighContrast = Color(0xFF73dfac)
val onTertiaryContainerDarkHighContrast = Color(0xFF000000)
val errorDarkHighContrast = Color(0xFFfff9f9)
val onErrorDarkHighContrast = Color(0xFF000000)
val errorContainerDarkHighContrast = Color(0xFFffbab1)
val onErrorContainerDarkHighContrast = Color(0xFF000000)
val backgroundDarkHighContrast = Color(0xFF1f0f0d)
val onBackgroundDarkHighContrast = Color(0xFFfbdbd6)
val surfaceDarkHighContrast = Color(0xFF1f0f0d)
val onSurfaceDarkHighContrast = Color(0xFFffffff)
val surfaceVariantDarkHighContrast = Color(0xFF5c403b)
val onSurfaceVariantDarkHighContrast = Color(0xFFfff9f8)
/**
 * As in the high contrast light set, outline and outlineVariant share one value. That value,
 * 0xFFeac1bb, is also onSurfaceVariantDarkMediumContrast.
 */
val outlineDarkHighContrast = Color(0xFFeac1bb)
val outlineVariantDarkHighContrast = Color(0xFFeac1bb)
val scrimDarkHighContrast = Color(0xFF000000)
val inverseSurfaceDarkHighContrast = Color(0xFFfbdbd6)
val inverseOnSurfaceDarkHighContrast = Color(0xFF000000)
val inversePrimaryDarkHighContrast = Color(0xFF5d0000)
val surfaceDimDarkHighContrast = Color(0xFF1f0f0d)
val surfaceBrightDarkHighContrast = Color(0xFF493431)
val surfaceContainerLowestDarkHighContrast = Color(0xFF190a08)
val surfaceContainerLowDarkHighContrast = Color(0xFF281715)
val surfaceContainerDarkHighContrast = Color(0xFF2d1b18)
val surfaceContainerHighDarkHighContrast = Color(0xFF382522)
val surfaceContainerHighestDarkHighContrast = Color(0xFF44302d)

/**
 * Success roles use the same four-name pattern as the accent roles (base, on, container,
 * onContainer) and the same suffixes. They are extra to the 35 roles repeated in each set above.
 */
val successLightMediumContrast = Color(0xFF164d26)
val onSuccessLightMediumContrast = Color(0xFFffffff)
val successContainerLightMediumContrast = Color(0xFF4b8054)
val onSuccessContainerLightMediumContrast = Color(0xFFffffff)

/**
 * successContainerLightHighContrast reuses successLightMediumContrast (0xFF164d26), the same
 * container rule as the other high contrast roles.
 */
val successLightHighContrast = Color(0xFF00290d)
val onSuccessLightHighContrast = Color(0xFFffffff)
val successContainerLightHighContrast = Color(0xFF164d26)
val onSuccessContainerLightHighContrast = Color(0xFFffffff)

/**
 * In the standard dark success roles, the on-colours 0xFF003915 and 0xFFb6f1bb are not black. The
 * medium and high contrast dark sets set onSuccessContainer to 0xFF000000.
 */
val successDark = Color(0xFF9bd4a0)
val onSuccessDark = Color(0xFF003915)
val successContainerDark = Color(0xFF1b5129)
val onSuccessContainerDark = Color(0xFFb6f1bb)

val successDarkMediumContrast = Color(0xFF9fd9a4)
val onSuccessDarkMediumContrast = Color(0xFF001b07)
val successContainerDarkMediumContrast = Color(0xFF669d6e)
val onSuccessContainerDarkMediumContrast = Color(0xFF000000)

/**
 * successContainerDarkHighContrast equals successDarkMediumContrast (0xFF9fd9a4), following the
 * high contrast container rule used above.
 */
val successDarkHighContrast = Color(0xFFf0ffed)
val onSuccessDarkHighContrast = Color(0xFF000000)
val successContainerDarkHighContrast = Color(0xFF9fd9a4)
val onSuccessContainerDarkHighContrast = Color(0xFF000000)

// Aliases kept under the older md_theme_* names
val md_theme_dark_onError = onErrorDark
/**
 * Each alias is initialised from its source constant, so it always holds the same colour. Editing
 * onErrorDark, onErrorContainerDark, primaryContainerDark or primaryContainerLight also changes
 * the value read through the old name, with no separate edit needed.
 */
val md_theme_dark_onErrorContainer = onErrorContainerDark
val md_theme_dark_primaryContainer = primaryContainerDark
val md_theme_light_primaryContainer = primaryContainerLight
