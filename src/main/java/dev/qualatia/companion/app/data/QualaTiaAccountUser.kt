/*
 * Holds account profile fields and derives a display name, avatar letter and identifier from them,
 * falling back to other fields when one is blank.
 */
package dev.qualatia.companion.app.data

data class QualaTiaAccountUser(
    val id: String = "",
    val email: String = "",
    val username: String = "",
    val displayName: String = "",
    val avatarUrl: String = "",
    val tier: String = "regular",
    val createdAt: String = ""
) {
    val resolvedDisplayName: String
        get() = displayName.trim().ifEmpty {
            username.trim().ifEmpty {
                // With display name and username both blank, the text before the first @ of email
                // is used, and "Dimo User" only when that is blank too.
                email.substringBefore("@").trim().ifEmpty { "Dimo User" }
            }
        }

    val avatarInitial: String
        get() = resolvedDisplayName.firstOrNull()?.uppercaseChar()?.toString() ?: "D"

    val accountIdentifier: String
        get() = username.trim().ifEmpty { email.trim() }
}
