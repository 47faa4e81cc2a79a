/*
 * Each function forwards its argument to the extension accessor of the same name and returns that
 * result unchanged, so missing keys and wrong types are handled entirely by the extensions.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

// Function forms of the accessors in JsonExt.kt, for callers that pass the value first.
fun asObject(v: JsonValue): JsonValue.Object? = v.asObject()
fun asArray(v: JsonValue): JsonValue.Array? = v.asArray()
fun asText(v: JsonValue): String? = v.asText()
fun asNumber(v: JsonValue): Double? = v.asNumber()
fun objOrNull(o: JsonValue.Object, key: String): JsonValue.Object? = o.objOrNull(key)
fun arrOrNull(o: JsonValue.Object, key: String): List<JsonValue>? = o.arrOrNull(key)
fun textOrNull(o: JsonValue.Object, key: String): String? = o.textOrNull(key)
fun textOrEmpty(o: JsonValue.Object, key: String): String = o.textOrEmpty(key)
/**
 * The keys are passed on with the spread operator, so the extension gets the same list in the same
 * order.
 */
fun textAny(o: JsonValue.Object, vararg keys: String): String = o.textAny(*keys)
