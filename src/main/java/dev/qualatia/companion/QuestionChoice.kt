/*
 * Describes one selectable option, whose id is simply its value.
 */
package dev.qualatia.companion

data class QuestionChoice(
    val value: String,
    val label: String,
    val description: String? = null,
    val recommended: Boolean = false,
) {
    val id: String
        get() = value
}
