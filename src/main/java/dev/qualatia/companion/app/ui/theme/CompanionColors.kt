/*
 * Holds one complete palette of theme colours as an immutable value, with isDark recording whether
 * it was built for dark mode.
 */
package dev.qualatia.companion.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * CompanionTheme maps only some fields onto Material roles; fields such as card, rail and pass get
 * no Material scheme slot there.
 */
data class CompanionColors(
    val isDark: Boolean,
    val bg: Color,
    val bgElevated: Color,
    val sheet: Color,
    val card: Color,
    val segmentedTrack: Color,
    val segmentedThumb: Color,
    val stroke: Color,
    val hairline: Color,
    val codeSurface: Color,
    val rail: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val accent: Color,
    val onAccent: Color,
    val accentDim: Color,
    val danger: Color,
    val hold: Color,
    val pass: Color,
)
