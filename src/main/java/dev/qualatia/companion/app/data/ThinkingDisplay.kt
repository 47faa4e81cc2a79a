/*
 * Thinking display modes keyed by id; from maps null or unknown ids to Hidden.
 */
package dev.qualatia.companion.app.data

enum class ThinkingDisplay(val id: String) {
    All("all"),
    Collapsed("collapsed"),
    Hidden("hidden");

    companion object {
        fun from(id: String?): ThinkingDisplay = entries.firstOrNull { it.id == id } ?: Hidden
    }
}
