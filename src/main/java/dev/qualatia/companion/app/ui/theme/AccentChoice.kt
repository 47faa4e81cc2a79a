package dev.qualatia.companion.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The user-pickable accent colour. Each case carries a light-theme and
 * dark-theme colour; the text-on-colour is picked via a quick luminance check.
 */
enum class AccentChoice(
    val id: String,
    val label: String,
    /** Light-theme RGB. */
    val light: Color,
    /** Dark-theme RGB. */
    val dark: Color,
) {
    Ink("ink", "深色", Color(0xFF1A1F27), Color(0xFFE8EAED)),
    Gray("gray", "灰色", Color(0xFF5C6570), Color(0xFFC4C8CE)),
    Blue("blue", "经典蓝", Color(0xFF007AFF), Color(0xFF0A84FF)),
    Green("green", "绿色", Color(0xFF34C759), Color(0xFF30D158)),
    Amber("amber", "琥珀", Color(0xFFFF9500), Color(0xFFFF9F0A)),
    Rose("rose", "玫红", Color(0xFFFF2D55), Color(0xFFFF375F)),
    Purple("purple", "紫色", Color(0xFF5856D6), Color(0xFF5E5CE6));

    fun color(isDark: Boolean): Color = if (isDark) dark else light

    /**
     * On-colour: pick near-black or white based on the chosen accent's luminance.
     */
    fun onColor(isDark: Boolean): Color {
        val c = color(isDark)
        // Weighted luminance on channels in 0..1. For example, light Blue (007AFF) gives about
        // 0.40, so its text is white.
        val lum = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue
        // Above 0.65 the text turns near-black. Dark Ink (E8EAED) gives about 0.91.
        return if (lum > 0.65f) Color(0xFF12161C) else Color.White
    }

    companion object {
        /**
         * Null or unknown ids fall back to Blue. Matching is exact.
         */
        fun from(id: String?): AccentChoice =
            entries.firstOrNull { it.id == id } ?: Blue
    }
}
