package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

// ── JsonValue helpers ───────────────
// Typed accessors over [JsonValue] so untyped values can be read defensively.
// Every accessor returns null on a type mismatch rather than throwing.
// `?:` defaults compose cleanly (`obj.textOrEmpty("x")`).
fun JsonValue.asObject(): JsonValue.Object? = this as? JsonValue.Object
fun JsonValue.asArray(): JsonValue.Array? = this as? JsonValue.Array
fun JsonValue.asText(): String? = (this as? JsonValue.Text)?.value
fun JsonValue.asNumber(): Double? = (this as? JsonValue.Number)?.value
fun JsonValue.asBool(): Boolean? = (this as? JsonValue.Bool)?.value
fun JsonValue.asLong(): Long? = asNumber()?.toLong()

fun JsonValue.Object.textOrNull(key: String): String? = value[key]?.asText()
fun JsonValue.Object.longOrNull(key: String): Long? = value[key]?.asLong()
fun JsonValue.Object.boolOrNull(key: String): Boolean? = value[key]?.asBool()
fun JsonValue.Object.objOrNull(key: String): JsonValue.Object? = value[key]?.asObject()
fun JsonValue.Object.arrOrNull(key: String): List<JsonValue>? = value[key]?.asArray()?.value
fun JsonValue.Object.textOrEmpty(key: String): String = textOrNull(key).orEmpty()

/** First non-blank text among [keys], or an empty string if none. */
fun JsonValue.Object.textAny(vararg keys: String): String =
    keys.firstNotNullOfOrNull { textOrNull(it)?.takeIf(String::isNotBlank) }.orEmpty()
