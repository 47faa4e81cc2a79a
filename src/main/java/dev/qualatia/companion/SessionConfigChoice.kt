/*
 * One selectable value with its label; description is null unless given.
 */
package dev.qualatia.companion

data class SessionConfigChoice(val value: String, val label: String, val description: String? = null)
