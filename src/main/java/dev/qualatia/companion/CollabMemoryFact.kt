/*
 * Holds one memory fact; scopeLabel turns known scope values into fixed display labels and returns
 * unknown scopes unchanged.
 */
package dev.qualatia.companion

data class CollabMemoryFact(
    val id: Int,
    val content: String,
    val scope: String = "thread",
    val origin: String = "user",
) {
    val scopeLabel: String get() = when {
        scope == "global" -> "\u5168\u5c40"
        scope == "private" -> "\u79c1\u804a"
        scope.startsWith("thread:") || scope == "thread" -> "\u672c\u7fa4"
        else -> scope
    }
}
