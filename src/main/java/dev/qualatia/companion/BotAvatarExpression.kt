/*
 * Avatar expressions, each paired with the lowercase raw string that fromRaw matches against.
 */
package dev.qualatia.companion

enum class BotAvatarExpression(val rawValue: String) {
    Neutral("neutral"),
    Attentive("attentive"),
    Happy("happy"),
    Laughing("laughing"),
    Excited("excited"),
    Surprised("surprised"),
    Confused("confused"),
    Curious("curious"),
    Suspicious("suspicious"),
    Sleepy("sleepy"),
    Sad("sad"),
    Scared("scared"),
    Angry("angry"),
    Proud("proud"),
    Shy("shy"),
    Unimpressed("unimpressed");

    companion object {
        /**
         * Trims the input and ignores case, so " Happy " maps to Happy; null or unmatched text
         * returns null.
         */
        fun fromRaw(raw: String?): BotAvatarExpression? =
            values().firstOrNull { it.rawValue.equals(raw?.trim(), ignoreCase = true) }
    }
}
