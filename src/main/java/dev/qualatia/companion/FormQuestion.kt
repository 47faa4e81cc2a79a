package dev.qualatia.companion

/**
 * A rendered form question with its [QuestionChoice] options.
 */
data class FormQuestion(
    val id: String,
    /** Optional short label rendered as a small tag. */
    val header: String? = null,
    val title: String,
    val description: String? = null,
    val options: List<QuestionChoice> = emptyList(),
    val multiSelect: Boolean = false,
    /** True when a free-text "other" field is offered. */
    val allowCustom: Boolean = false,
    val customPlaceholder: String? = null,
    val required: Boolean = true,
)
