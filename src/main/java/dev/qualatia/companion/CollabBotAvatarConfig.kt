/*
 * Describes a collaboration bot's avatar as a color, shape and expression, and builds it from a
 * seed, at random, or from stored raw values. derive hashes a seed to pick a preset color and a
 * shape. resolve starts from that derived avatar and lets a raw color and a raw avatar string
 * override parts of it. normalizeHexColor produces lowercase six-digit colors, both when resolving
 * input and when serializing.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import java.util.Locale

data class CollabBotAvatarConfig(
    val color: String = "#1584ff",
    val shape: BotAvatarShape = BotAvatarShape.Circle,
    val expression: BotAvatarExpression = BotAvatarExpression.Neutral
) {
    /**
     * The color is normalized first, so an invalid stored color is written as "#1584ff".
     */
    fun getJsonString(): String {
        return "{\"color\":\"${normalizeHexColor(color)}\",\"shape\":\"${shape.rawValue}\",\"expression\":\"${expression.rawValue}\"}"
    }
    companion object {
        /**
         * derive indexes this list by hash, so reordering or resizing it changes the color every
         * existing seed derives.
         */
        val colorPresets: List<BotAvatarColorPreset> = listOf(
            BotAvatarColorPreset("ink", "\u58a8\u9ed1", "#000000"),
            BotAvatarColorPreset("brown", "\u68d5\u8272", "#9a6433"),
            BotAvatarColorPreset("red", "\u7ea2\u8272", "#fa2d37"),
            BotAvatarColorPreset("orange", "\u6a59\u8272", "#ff6b0a"),
            BotAvatarColorPreset("amber", "\u7425\u73c0", "#f99408"),
            BotAvatarColorPreset("green", "\u7eff\u8272", "#09b866"),
            BotAvatarColorPreset("turquoise", "\u9752\u7eff", "#0db49b"),
            BotAvatarColorPreset("blue", "\u84dd\u8272", "#1584ff"),
            BotAvatarColorPreset("purple", "\u7d2b\u8272", "#8b52ff"),
            BotAvatarColorPreset("pink", "\u7c89\u8272", "#ff2994"),
            BotAvatarColorPreset("grey", "\u7070\u8272", "#8c8c8c")
        )
        val defaultMaster = CollabBotAvatarConfig(
            color = "#000000",
            shape = BotAvatarShape.Circle,
            expression = BotAvatarExpression.Neutral
        )
        /**
         * Takes an optional "#", three or six hex digits in any case, and surrounding spaces: "
         * #ABC " becomes "#aabbcc", while null, "12345" or "#ggg" return fallback as given.
         */
        fun normalizeHexColor(value: String?, fallback: String = "#1584ff"): String {
            var clean = value?.trim().orEmpty()
            if (clean.startsWith("#")) {
                clean = clean.drop(1)
            }
            if (clean.length == 6 && clean.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                return "#${clean.lowercase(Locale.ROOT)}"
            }
            if (clean.length == 3 && clean.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                val lowercase = clean.lowercase(Locale.ROOT)
                return "#${lowercase[0]}${lowercase[0]}${lowercase[1]}${lowercase[1]}${lowercase[2]}${lowercase[2]}"
            }
            return fallback
        }
        // 32-bit FNV-1a hash over the UTF-16 chars
        fun hashSeed(input: String): UInt {
            // UInt multiplication wraps modulo 2^32, and an empty string returns this starting
            // value unchanged.
            var hash = 0x811c9dc5u
            for (char in input) {
                hash = (hash xor char.code.toUInt()) * 0x01000193u
            }
            return hash
        }
        fun derive(seed: String): CollabBotAvatarConfig {
            // Same seed always yields the same avatar; a blank seed uses "qualatia-bot", and "master"
            // in any case gets defaultMaster.
            val normalizedSeed = seed.trim().ifEmpty { "qualatia-bot" }
            if (normalizedSeed.equals("master", ignoreCase = true)) {
                return defaultMaster
            }
            // As a Long the hash lies in 0..2^32-1, so the remainder is never negative and always
            // a valid index; for example, hash 25 with 11 presets gives index 3.
            val positiveHash = hashSeed(normalizedSeed).toLong()
            // A second hash, over the seed plus ":shape", picks the shape, so shape is not tied to
            // the value that picks the color.
            val shapeHash = hashSeed("$normalizedSeed:shape").toLong()
            return CollabBotAvatarConfig(
                color = colorPresets[(positiveHash % colorPresets.size).toInt()].hex,
                shape = BotAvatarShape.entries[(shapeHash % BotAvatarShape.entries.size).toInt()],
                expression = BotAvatarExpression.Neutral
            )
        }
        /**
         * Uses the default random source, so unlike derive, repeated calls can differ.
         */
        fun random(): CollabBotAvatarConfig {
            return CollabBotAvatarConfig(
                color = colorPresets.random().hex,
                shape = BotAvatarShape.entries.random(),
                expression = BotAvatarExpression.Neutral
            )
        }
        fun resolve(rawAvatar: String?, rawColor: String?, fallbackSeed: String): CollabBotAvatarConfig {
            // The derived avatar supplies every value the raw inputs do not override, so unusable
            // input still gives a stable avatar.
            val fallback = derive(fallbackSeed)
            // An invalid raw color falls back to the derived color, not the global default.
            var baseColor = if (!rawColor.isNullOrBlank()) normalizeHexColor(rawColor, fallback.color) else fallback.color
            var shape = fallback.shape
            var expression = BotAvatarExpression.Neutral
            val cleanAvatar = rawAvatar?.trim().orEmpty()
            if (cleanAvatar.isNotEmpty()) {
                // A bare shape name is tried before JSON, and then only the shape changes.
                val rawShape = BotAvatarShape.fromRaw(cleanAvatar)
                if (rawShape != null) {
                    shape = rawShape
                } else if (cleanAvatar.startsWith("{")) {
                    // Any exception from parsing or asObject becomes null, which leaves the
                    // fallback values in place.
                    val parsed = runCatching { JsonValue.parse(cleanAvatar).asObject() }.getOrNull()
                    if (parsed != null) {
                        val parsedColor = parsed.textOrNull("color")
                        if (!parsedColor.isNullOrBlank()) {
                            // A JSON color overrides rawColor, but an invalid one keeps baseColor.
                            baseColor = normalizeHexColor(parsedColor, baseColor)
                        }
                        BotAvatarShape.fromRaw(parsed.textOrNull("shape"))?.let { shape = it }
                        BotAvatarExpression.fromRaw(parsed.textOrNull("expression"))?.let { expression = it }
                    }
                }
            }
            return CollabBotAvatarConfig(
                color = baseColor,
                shape = shape,
                expression = expression
            )
        }
    }
}
