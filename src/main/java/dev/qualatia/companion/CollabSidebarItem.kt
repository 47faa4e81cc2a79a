/*
 * Holds one sidebar entry, a group thread or a direct message, and derives its kind flags, the
 * space to open and the label to show from the constructor fields on each read.
 */
package dev.qualatia.companion

data class CollabSidebarItem(
    val kind: String = "group",
    val threadId: String,
    val spaceId: String? = null,
    val name: String = "",
    val tagColor: String? = null,
    val lastMessage: CollabLastMessage? = null,
    val lastActivityAt: String? = null,
    val unreadCount: Int = 0,
    val membersPreview: List<CollabSidebarMember> = emptyList(),
    val memberCount: Int = 0,
    val member: CollabSidebarMember? = null,
    val groupId: String? = null,
) {
    val id: String get() = threadId

    val isGroup: Boolean get() = kind == "group"

    val isDirect: Boolean get() = kind == "dm"

    /**
     * A direct message always opens its threadId; any other kind uses a non-blank spaceId, else
     * falls back to threadId.
     */
    val targetSpaceId: String
        get() {
            if (!isDirect) {
                spaceId?.takeIf { it.isNotBlank() }?.let { return it }
            }
            return threadId
        }

    /**
     * A direct message prefers its member's non-blank name; otherwise a blank name gets one fixed
     * label when isGroup and another for every other kind.
     */
    val displayName: String
        get() {
            if (isDirect) {
                member?.name?.takeIf { it.isNotBlank() }?.let { return it }
            }
            return name.ifBlank { if (isGroup) "\u672a\u547d\u540d\u7fa4\u7ec4" else "\u52a9\u624b" }
        }
}
