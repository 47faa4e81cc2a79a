/*
 * Preview of one sidebar member, deriving its identity and bot avatar from its fields.
 */
package dev.qualatia.companion

// 侧边栏成员预览（sidebar.membersPreview）
data class CollabSidebarMember(
    val memberId: String = "",
    val identityMemberId: String? = null,
    val name: String = "助手",
    val avatar: String? = null,
    val color: String? = null,
    val conversationId: String? = null,
    val agent: String? = null,
    val isSupervisor: Boolean = false,
) {
    /**
     * A null or blank identityMemberId falls back to memberId.
     */
    val resolvedIdentityId: String
        get() = identityMemberId?.takeIf { it.isNotBlank() } ?: memberId

    /**
     * A blank name passes the resolved identity id to resolve instead.
     */
    val botAvatar: CollabBotAvatarConfig
        get() = CollabBotAvatarConfig.resolve(
            avatar,
            color,
            name.ifBlank { resolvedIdentityId },
        )
}
