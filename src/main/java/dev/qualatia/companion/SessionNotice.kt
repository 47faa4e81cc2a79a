/*
 * Notice record with an id, severity and title; body and action default to empty strings.
 */
package dev.qualatia.companion

data class SessionNotice(
    val id: String,
    val severity: NoticeSeverity,
    val title: String,
    val body: String = "",
    val action: String = ""
)
