/*
 * Models JSON values as an immutable tree and converts them to and from compact text. encode walks
 * the tree recursively through write, appending to a single shared StringBuilder, while quote
 * escapes both keys and strings. parse drives a private recursive-descent Reader whose single
 * cursor pos is advanced past whatever each reading method consumed; afterwards parse insists that
 * only whitespace remains. Malformed input is rejected with IllegalArgumentException, thrown by
 * require or directly.
 */
package dev.qualatia.remote.v1

/**
 * A JSON value as the host protocol carries it. Subtypes compare by content; objects keep their
 * key order, so encoding is stable.
 */
sealed class JsonValue {
    data class Object(val value: Map<String, JsonValue>) : JsonValue()
    data class Array(val value: List<JsonValue>) : JsonValue()
    data class Text(val value: String) : JsonValue()
    data class Number(val value: Double) : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    data object Null : JsonValue()

    /** Compact JSON text; whole numbers are written without a fraction. */
    fun encode(): String = StringBuilder().also { write(it) }.toString()

    private fun write(out: StringBuilder) {
        // Number prints whole values below 1e15 as a Long and everything else through
        // Double.toString, so 3.0 gives 3, 2.5 gives 2.5 and 1e20 gives 1.0E20.
        when (this) {
            is Object -> {
                out.append('{')
                value.entries.forEachIndexed { i, (key, item) ->
                    if (i > 0) out.append(',')
                    quote(key, out)
                    out.append(':')
                    item.write(out)
                }
                out.append('}')
            }
            is Array -> {
                out.append('[')
                value.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    item.write(out)
                }
                out.append(']')
            }
            is Text -> quote(value, out)
            is Number -> out.append(
                if (value % 1.0 == 0.0 && kotlin.math.abs(value) < 1e15) value.toLong().toString() else value.toString(),
            )
            is Bool -> out.append(value)
            Null -> out.append("null")
        }
    }

    companion object {
        /**
         * It is anchored at the cursor by matchAt and accepts only JSON number syntax: no leading
         * plus, and a leading zero ends the integer part, so 01 reads as 0 and leaves 1 to fail as
         * trailing text.
         */
        private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

        /** Parses one JSON value of any kind; anything else, trailing text included, throws. */
        fun parse(text: String): JsonValue {
            val reader = Reader(text)
            val value = reader.value()
            reader.skipSpace()
            // Trailing whitespace is allowed, but text such as "1 2" stops after the 1 and fails
            // here.
            require(reader.pos == text.length) { "Unexpected text at ${reader.pos}" }
            return value
        }

        private fun quote(text: String, out: StringBuilder) {
            out.append('"')
            for (c in text) {
                when {
                    c == '"' -> out.append("\\\"")
                    c == '\\' -> out.append("\\\\")
                    c == '\n' -> out.append("\\n")
                    c == '\r' -> out.append("\\r")
                    c == '\t' -> out.append("\\t")
                    // Any other control character below space becomes a four-digit lowercase hex
                    // escape, so code 1 is written as backslash u0001. Characters from space
                    // upward, non-ASCII included, are copied unchanged.
                    c < ' ' -> out.append("\\u%04x".format(c.code))
                    else -> out.append(c)
                }
            }
            out.append('"')
        }
    }

    private class Reader(val text: String) {
        /**
         * Every reading method starts at pos and leaves it just past what it consumed, so its
         * caller can skip whitespace and look at peek() next.
         */
        var pos = 0

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun value(): JsonValue {
            skipSpace()
            require(pos < text.length) { "Unexpected end of JSON" }
            // The first character picks the kind. Anything not listed goes to number(), which
            // throws when no number starts there, for example at the ] that follows a trailing
            // comma in an array.
            return when (text[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> Text(string())
                't' -> literal("true", Bool(true))
                'f' -> literal("false", Bool(false))
                'n' -> literal("null", Null)
                else -> number()
            }
        }

        private fun obj(): Object {
            // LinkedHashMap keeps keys in the order they appear in the text. A repeated key keeps
            // its first position but takes the later value.
            val map = LinkedHashMap<String, JsonValue>()
            pos++
            skipSpace()
            // This handles the empty object. Otherwise the loop demands a key, so an object ending
            // in a comma fails at the key check that follows the comma.
            if (peek() == '}') return Object(map).also { pos++ }
            while (true) {
                skipSpace()
                require(peek() == '"') { "Expected a key at $pos" }
                val key = string()
                skipSpace()
                expect(':')
                map[key] = value()
                skipSpace()
                // After each member a comma continues the loop; anything else must be the closing
                // brace.
                if (peek() == ',') pos++ else return Object(map).also { expect('}') }
            }
        }

        private fun array(): Array {
            val list = mutableListOf<JsonValue>()
            pos++
            skipSpace()
            if (peek() == ']') return Array(list).also { pos++ }
            while (true) {
                list += value()
                skipSpace()
                if (peek() == ',') pos++ else return Array(list).also { expect(']') }
            }
        }

        private fun string(): String {
            val out = StringBuilder()
            pos++
            while (true) {
                require(pos < text.length) { "Unterminated string" }
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        require(pos < text.length) { "Unterminated escape" }
                        when (val e = text[pos++]) {
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'u' -> {
                                require(pos + 4 <= text.length) { "Bad unicode escape" }
                                // Exactly four characters are read as hex, and each escape yields
                                // one UTF-16 unit, so a surrogate pair takes two escapes. Non-hex
                                // text throws NumberFormatException, which is an
                                // IllegalArgumentException.
                                out.append(text.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            '"', '\\', '/' -> out.append(e)
                            else -> throw IllegalArgumentException("Bad escape \\$e")
                        }
                    }
                    // Raw control characters are rejected inside strings; they must be escaped.
                    c < ' ' -> throw IllegalArgumentException("Control character in string")
                    else -> out.append(c)
                }
            }
        }

        private fun number(): Number {
            val match = NUMBER.matchAt(text, pos) ?: throw IllegalArgumentException("Unexpected character at $pos")
            pos += match.value.length
            return Number(match.value.toDouble())
        }

        private fun literal(word: String, value: JsonValue): JsonValue {
            // Only the word itself is checked, so nullx reads as null and the leftover x fails
            // later as unexpected text.
            require(text.startsWith(word, pos)) { "Unexpected text at $pos" }
            pos += word.length
            return value
        }

        /**
         * Returns null at the end of the text, so every comparison with it fails with its own
         * message instead of indexing past the end.
         */
        private fun peek(): Char? = text.getOrNull(pos)

        private fun expect(c: Char) {
            require(peek() == c) { "Expected '$c' at $pos" }
            pos++
        }
    }
}
