package dev.qualatia.companion.app.ui

import androidx.compose.ui.graphics.Color
import dev.qualatia.companion.CollabBotAvatarConfig

/**
 * Predefined accent colors for avatar tags.
 * [colorFor] maps a persisted preset id or hex string; blank or unknown values resolve to null.
 */
object CollabTagPalette {

    data class Preset(
        val id: String,
        val label: String,
        val color: Color,
    )

    val presets: List<Preset> = listOf(
        Preset("amber", "琥珀", Color(0xFFF99408)),
        Preset("violet", "紫罗兰", Color(0xFF8B52FF)),
        Preset("rose", "玫瑰", Color(0xFFFF2994)),
        Preset("cyan", "青色", Color(0xFF0DB49B)),
    )

    /**
     * Resolve the display color for a persisted accent (preset id / `#hex`).
     * Returns null when the field is blank or not resolvable (caller keeps its fallback).
     */
    fun colorFor(raw: String?): Color? {
        /**
         * A null or whitespace-only value becomes empty here, so both resolve to null.
         */
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        /**
         * Preset ids match ignoring case, so "Amber" resolves, and they are checked before any hex
         * parsing.
         */
        presets.firstOrNull { it.id.equals(trimmed, ignoreCase = true) }?.let { return it.color }
        /**
         * Only values starting with '#' are parsed as hex; any other unknown text yields null.
         */
        return if (trimmed.startsWith("#")) parseCollabHexColor(trimmed) else null
    }

    /** Stable color for an agent name, picked from a fixed palette by the name's hash. */
    fun hashColor(name: String): Color {
        val colors = listOf(
            Color(0xFF1584FF),
            Color(0xFF5856D6),
            Color(0xFF0DB49B),
            Color(0xFFFF6B0A),
            Color(0xFFFF2994),
            Color(0xFF09B866),
            Color(0xFF8B52FF),
        )
        val h = CollabBotAvatarConfig.hashSeed(name).toLong()
        // The index depends only on hashSeed(name); for example, a seed of 10 gives 10 % 7 = 3,
        // the orange entry.
        val idx = (h % colors.size).toInt()
        return colors[idx]
    }
}

/** Parses "#rrggbb", "#aarrggbb" or the short "#rgb"; null when the text is not such a colour. */
internal fun parseCollabHexColor(raw: String): Color? {
    val hex = raw.trim().removePrefix("#").let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
    if (hex.any { it !in "0123456789abcdefABCDEF" }) return null
    val value = hex.toLongOrNull(16) ?: return null
    return when (hex.length) {
        6 -> Color(0xFF000000L or value)
        8 -> Color(value)
        else -> null
    }
}
