/*
 * Maps a stored id string to a stream display mode; a null or unknown id yields Collapsed.
 */
package dev.qualatia.companion.app.data

enum class MessageStreamDisplay(val id: String) {
    All("all"),
    Collapsed("collapsed");

    companion object {
        fun from(id: String?): MessageStreamDisplay = entries.firstOrNull { it.id == id } ?: Collapsed
    }
}
