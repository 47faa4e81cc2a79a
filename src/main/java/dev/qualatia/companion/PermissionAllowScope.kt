package dev.qualatia.companion

/**
 * persistScope null means the grant is not persisted beyond this once.
 */
enum class PermissionAllowScope(
    val id: String,
    val label: String,
    /** 持久化范围；null=仅本次 */
    val persistScope: String?,
) {
    Once("once", "允许一次", null),
    Session("session", "本会话允许", "session"),
    Always("always", "始终允许", "always"),
    ;

    /** 同意选项匹配优先级：scope 优先，找不到再降级 */
    val preferredKinds: List<String>
        get() = when (this) {
            Once -> listOf("allow_once", "allow")
            // Session can fall back to an allow_always option before narrowing to once, so it may
            // grant a broader scope than asked.
            Session -> listOf("allow_for_session", "allow_session", "allow_always", "allow_once", "allow")
            Always -> listOf("allow_always", "allow_for_session", "allow_once", "allow")
        }
}
