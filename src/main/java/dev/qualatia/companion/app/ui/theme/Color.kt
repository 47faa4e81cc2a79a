/*
 * Defines shared status colours, builds the light and dark CompanionColors palettes whose accent
 * tokens come from the chosen AccentChoice, supplies the default composition local, and maps ids
 * to hash-based folder tints.
 */
package dev.qualatia.companion.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Stop, Hold and Pass fill the light palette's last three slots, and the dark palette uses its own
 * variants.
 */
val Hold = Color(0xFFFF9500)
val Stop = Color(0xFFFF3B30)
val Pass = Color(0xFF34C759)
val Quiet = Color(0xFF8E8E93)

val Ink = Color(0xFF000000)
/**
 * Paper is reused as the second colour slot of the light palette.
 */
val Paper = Color(0xFFF2F2F7)

/** Builds the palette for the given theme; accent tokens follow the chosen accent. */
fun companionColors(
    dark: Boolean,
    accent: AccentChoice = AccentChoice.Blue,
): CompanionColors = if (dark) CompanionColors(
    true,
    Color(0xFF000000),
    Color(0xFF1C1C1E),
    Color(0xFF111113),
    Color(0xFF1C1C1E),
    Color(0xFF2C2C2E),
    Color(0xFF3A3A3C),
    Color.White.copy(alpha = 0.08f),
    Color.White.copy(alpha = 0.1f),
    Color(0xFF2C2C2E),
    Color.White.copy(alpha = 0.16f),
    Color(0xFFFFFFFF),
    Color(0xFF8E8E93),
    Color(0xFF636366),
    accent.color(true),
    accent.onColor(true),
    accent.color(true).copy(alpha = 0.18f),
    Color(0xFFFF453A),
    Color(0xFFFF9F0A),
    Color(0xFF30D158),
) else CompanionColors(
    false,
    Paper,
    Color.White,
    Color(0xFFF2F2F7),
    Color.White,
    Color(0xFFE5E5EA),
    Color.White,
    Color.Black.copy(alpha = 0.05f),
    Color.Black.copy(alpha = 0.08f),
    Color(0xFFE5E5EA),
    Color.Black.copy(alpha = 0.18f),
    Color(0xFF000000),
    Color(0xFF6C6C70),
    Color(0xFF8E8E93),
    accent.color(false),
    accent.onColor(false),
    accent.color(false).copy(alpha = 0.14f),
    Stop,
    Hold,
    Pass,
)

/**
 * Readers with no provider get the light palette with the Blue accent.
 */
val LocalCompanionColors = staticCompositionLocalOf { companionColors(false) }

/** Picks a stable tint for the given id from a fixed palette. */
fun folderTint(id: String): Color {
    val palette = listOf(
        Color(0xFF5C6570),
        Color(0xFF4E8CA0),
        Color(0xFF6A7BD4),
        Color(0xFF3F8A78),
        Color(0xFF7A6BB8),
    )
    // hashCode can be negative, so it is read as unsigned before the modulo, which keeps the index
    // between 0 and 4, and the same id always gives the same tint.
    return palette[(id.hashCode().toUInt() % palette.size.toUInt()).toInt()]
}
