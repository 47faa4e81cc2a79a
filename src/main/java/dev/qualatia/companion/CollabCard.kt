/*
 * Holds one collaboration card; isPending is true only when status equals "pending", its default.
 */
package dev.qualatia.companion

data class CollabCard(
    val id: String,
    val kind: String = "ask",
    val status: String = "pending",
    val action: String? = null,
    val command: String? = null,
    val reason: String? = null,
    val question: String? = null,
    val options: List<String> = emptyList()
) {
    val isPending: Boolean
        get() = status == "pending"
}
