/*
 * Holds one new-thread starter chip: an id, its label and its prompt.
 */
package dev.qualatia.companion.app.ui

internal data class NewThreadStarterChip(
    public val id: String,
    public val label: String,
    public val prompt: String,
)
