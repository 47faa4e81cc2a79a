/*
 * Account error whose message is its code, plus fields and retryAfter.
 */
package dev.qualatia.companion.app.data

class QualaTiaAccountException(
    val code: String,
    val fields: List<String> = emptyList(),
    val retryAfter: Int? = null,
) : Exception(code)
