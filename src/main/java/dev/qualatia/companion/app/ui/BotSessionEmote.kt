/*
 * Maps each session emote to the avatar expression it shows, and lists in sequence every emote
 * except Idle, in declaration order.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.BotAvatarExpression

internal enum class BotSessionEmote(val expression: BotAvatarExpression) {
    Idle(BotAvatarExpression.Neutral),
    Happy(BotAvatarExpression.Happy),
    Curious(BotAvatarExpression.Curious),
    Excited(BotAvatarExpression.Excited),
    /**
     * Thinking shows Attentive and Focused shows Suspicious, so emote names and expression names
     * do not always match.
     */
    Thinking(BotAvatarExpression.Attentive),
    /**
     * Nodding and Proud both show the Proud expression, so the expression alone cannot tell them
     * apart.
     */
    Nodding(BotAvatarExpression.Proud),
    Surprised(BotAvatarExpression.Surprised),
    Laughing(BotAvatarExpression.Laughing),
    Focused(BotAvatarExpression.Suspicious),
    Wink(BotAvatarExpression.Shy),
    Confused(BotAvatarExpression.Confused),
    Sleepy(BotAvatarExpression.Sleepy),
    Proud(BotAvatarExpression.Proud);

    companion object {
        val sequence: List<BotSessionEmote> = listOf(
            Happy,
            Curious,
            Excited,
            Thinking,
            Nodding,
            Surprised,
            Laughing,
            Focused,
            Wink,
            Confused,
            Sleepy,
            Proud,
        )
    }
}
