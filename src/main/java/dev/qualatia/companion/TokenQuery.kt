/*
 * Pairs a token prefix with its query text and start index.
 */
package dev.qualatia.companion

data class TokenQuery(
    val prefix: TokenPrefix,
    val query: String,
    val start: Int
)
