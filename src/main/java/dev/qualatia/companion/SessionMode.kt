/*
 * A mode id and label; parseSessionMode uses the id when the label is blank.
 */
package dev.qualatia.companion

data class SessionMode(val id: String, val label: String)
