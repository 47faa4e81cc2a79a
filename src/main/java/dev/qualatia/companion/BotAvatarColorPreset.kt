/*
 * Named avatar color choice holding an id, a display label and hex text.
 */
package dev.qualatia.companion

data class BotAvatarColorPreset(
    val id: String,
    val label: String,
    val hex: String,
)
