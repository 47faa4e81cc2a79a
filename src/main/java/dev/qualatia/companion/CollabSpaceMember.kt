/*
 * Describes a member of a space, deriving its id, agent flag, identity and bot avatar from the
 * constructor fields.
 */
package dev.qualatia.companion

data class CollabSpaceMember(
    val memberId: String,
    val identityMemberId: String? = null,
    val nickname: String,
    val kind: String = "agent",
    val avatar: String? = null,
    val color: String? = null,
    val conversationId: String? = null,
    val isSupervisor: Boolean = false,
) {
    /**
     * A blank memberId falls back to conversationId, then nickname; a blank but non-null
     * conversationId is still used.
     */
    val id: String get() = memberId.ifBlank { conversationId ?: nickname }

    /**
     * A blank kind counts as an agent, like the default value.
     */
    val isAgent: Boolean get() = kind.isBlank() || kind == "agent"

    val resolvedIdentityId: String
        get() = identityMemberId?.takeIf { it.isNotBlank() } ?: memberId

    val botAvatar: CollabBotAvatarConfig
        get() = CollabBotAvatarConfig.resolve(
            avatar,
            color,
            nickname.ifBlank { resolvedIdentityId },
        )
}
