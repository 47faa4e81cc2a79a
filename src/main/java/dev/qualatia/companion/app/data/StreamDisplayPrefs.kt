/*
 * Holds five display options for streamed content and converts them both ways: toMap writes each
 * enum's id under its property name, and from reads those keys back out of a JsonValue object. A
 * null input, or a null from asObject, yields all defaults, and a missing or non-Bool
 * showFailedTools becomes false.
 */
package dev.qualatia.companion.app.data

import dev.qualatia.companion.asObject
import dev.qualatia.remote.v1.JsonValue

data class StreamDisplayPrefs(
    val thinking: ThinkingDisplay = ThinkingDisplay.Hidden,
    val showFailedTools: Boolean = false,
    val failedTools: CollapseDisplay = CollapseDisplay.Collapsed,
    val tools: CollapseDisplay = CollapseDisplay.Collapsed,
    val messages: MessageStreamDisplay = MessageStreamDisplay.Collapsed,
) {
    /**
     * Enums are written by id rather than constant name, so from can parse them back.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "thinking" to thinking.id,
        "showFailedTools" to showFailedTools,
        "failedTools" to failedTools.id,
        "tools" to tools.id,
        "messages" to messages.id,
    )

    companion object {
        fun from(value: JsonValue?): StreamDisplayPrefs {
            val raw = value?.asObject() ?: return StreamDisplayPrefs()
            // Non-text entries are treated as missing and fall back to each enum's default.
            fun text(name: String): String? = (raw.value[name] as? JsonValue.Text)?.value
            // A missing key reaches parse as null, so each enum's from picks the fallback.
            fun <T> enumValue(name: String, parse: (String?) -> T): T = parse(text(name))
            return StreamDisplayPrefs(
                thinking = enumValue("thinking") { ThinkingDisplay.from(it) },
                showFailedTools = (raw.value["showFailedTools"] as? JsonValue.Bool)?.value ?: false,
                failedTools = enumValue("failedTools") { CollapseDisplay.from(it) },
                tools = enumValue("tools") { CollapseDisplay.from(it) },
                messages = enumValue("messages") { MessageStreamDisplay.from(it) },
            )
        }
    }
}
