/*
 * Pairs an id with a display label, and equality compares both fields.
 */
package dev.qualatia.companion

data class PendingOption(val id: String, val label: String)
