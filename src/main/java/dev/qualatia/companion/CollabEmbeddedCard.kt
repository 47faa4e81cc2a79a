/*
 * Embedded card data that defaults to kind "ask" with an empty id, body and options list.
 */
package dev.qualatia.companion

data class CollabEmbeddedCard(
    val id: String = "",
    val kind: String = "ask",
    val status: String? = null,
    val question: String? = null,
    val options: List<String> = emptyList(),
    val action: String? = null,
    val command: String? = null,
    val reason: String? = null,
    val body: String = "",
)
