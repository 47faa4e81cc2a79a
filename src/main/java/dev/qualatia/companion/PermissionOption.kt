/*
 * One selectable permission option; kind defaults to allow_once when omitted.
 */
package dev.qualatia.companion

data class PermissionOption(
    val id: String,
    val label: String,
    val kind: String = "allow_once",
)
