/*
 * Records an answer as selected options, custom text, and a flag for using the custom text.
 */
package dev.qualatia.companion

data class QuestionAnswer(
    val selected: List<String> = emptyList(),
    val customText: String = "",
    val useCustom: Boolean = false,
)
