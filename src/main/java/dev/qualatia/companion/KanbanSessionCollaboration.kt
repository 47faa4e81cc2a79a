/*
 * Optional member and thread details for a session; every field defaults to null.
 */
package dev.qualatia.companion

data class KanbanSessionCollaboration(
    val memberId: String? = null,
    val memberName: String? = null,
    val threadId: String? = null,
    val threadKind: String? = null,
    val threadName: String? = null,
)
