/*
 * Closed set of Markdown block kinds, so an exhaustive when over a MarkdownBlock must cover all
 * eight cases.
 */
package dev.qualatia.companion.app.ui

import kotlin.Pair

sealed interface MarkdownBlock {
    data class Heading(val level: Int, val text: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock
    data class BulletList(val items: List<String>) : MarkdownBlock
    data class NumberedList(val items: List<Pair<String, String>>) : MarkdownBlock
    data class Quote(val text: String) : MarkdownBlock
    /**
     * language is nullable, so callers must handle a code block that has none.
     */
    data class Code(val language: String?, val code: String) : MarkdownBlock
    data class Table(val header: List<String>, val rows: List<List<String>>) : MarkdownBlock
    data object Rule : MarkdownBlock
}
