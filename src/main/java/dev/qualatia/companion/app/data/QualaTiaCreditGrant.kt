/*
 * Describes one credit grant, with amounts in micro units, and decides whether it still counts as
 * usable at a given time.
 */
package dev.qualatia.companion.app.data

data class QualaTiaCreditGrant(
    val id: String,
    val source: String = "order",
    val orderNo: String = "",
    val note: String = "",
    val amountMicro: Long = 0L,
    val remainingMicro: Long = 0L,
    val createdAt: String = "",
    val expiresAt: String = "",
    val voided: Boolean = false
) {
    /**
     * nowIso must share the format of expiresAt for the string comparison to order times
     * correctly.
     */
    fun isActive(nowIso: String): Boolean {
        if (voided) return false
        // ISO timestamps are compared as plain strings
        if (expiresAt.isNotBlank() && expiresAt <= nowIso) return false
        return remainingMicro > 0L
    }
}
