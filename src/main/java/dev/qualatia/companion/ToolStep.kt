/*
 * Holds one tool invocation and derives whether it has ended and whether it asks the user
 * questions.
 */
package dev.qualatia.companion

data class ToolStep(
    val id: String,
    val name: String,
    val label: String,
    val kind: String,
    val status: String,
    val preview: String,
    val detail: List<String> = emptyList(),
    val rawInput: String? = null,
    val edits: List<ToolEdit> = emptyList(),
    val questions: List<FormQuestion> = emptyList(),
) {
    /**
     * The check ignores case, so "DONE" and "Failed" both count as finished.
     */
    val isFinished: Boolean
        get() = status.lowercase() in setOf("completed", "failed", "done", "error", "success")

    val isAskQuestion: Boolean
        get() {
            val n = name.lowercase()
            val k = kind.lowercase()
            // The markers are matched as substrings of name and kind joined by a space, and any
            // listed question also counts.
            return "ask_question" in "$n $k" ||
                "askuserquestion" in "$n $k" ||
                "ask_user" in "$n $k" ||
                questions.isNotEmpty()
        }
}
