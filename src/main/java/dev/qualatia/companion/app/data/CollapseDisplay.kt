/*
 * Maps a stored id string to a display mode; a null or unknown id yields Collapsed.
 */
package dev.qualatia.companion.app.data

enum class CollapseDisplay(val id: String) {
    Expanded("expanded"),
    Collapsed("collapsed");

    companion object {
        fun from(id: String?): CollapseDisplay = entries.firstOrNull { it.id == id } ?: Collapsed
    }
}
