/*
 * Parses stored language ids, and null or unknown ids fall back to ZhHans.
 */
package dev.qualatia.companion.app.ui.theme

enum class AppLanguage(val id: String) {
    ZhHans("zh-Hans"),
    En("en");

    companion object {
        fun from(id: String?): AppLanguage = entries.firstOrNull { it.id == id } ?: ZhHans
    }
}
