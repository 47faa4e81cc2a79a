package dev.qualatia.companion

/**
 * 群成员配置：agentId 与 modeId 组合确定成员对应的 agent，personaPrompt 为附加的人设提示。
 */
data class CollabMemberConfig(
    val agentId: String? = null,
    val modeId: String? = null,
    val personaPrompt: String? = null,
)
