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
            // Session narrows to once before falling back to an allow_always option, so it only
            // grants a broader scope than asked when nothing narrower is offered.
            Session -> listOf("allow_for_session", "allow_session", "allow_once", "allow", "allow_always")
            Always -> listOf("allow_always", "allow_for_session", "allow_once", "allow")
        }
}
