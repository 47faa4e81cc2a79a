package dev.qualatia.companion

/**
 * Maps stable `code` / field identifiers returned by the control plane to
 * Chinese user-facing copy. Lookup order: specific [code], then first
 * recognised [fields] entry, then [code] as a field name, then [FALLBACK].
 */
object AccountAuthErrors {

    const val FALLBACK = "登录失败，请重试"

    private val byCode = mapOf(
        "credentials" to "账号或密码错误",
        "suspended" to "该账号已被停用",
        "banned" to "该账号已被封禁",
        "email_not_found" to "该邮箱尚未注册，请先注册",
        "phone_not_found" to "该手机号尚未注册，请先注册",
        "rate" to "尝试次数过多，请稍后再试",
        "cooldown" to "验证码发送过于频繁，请稍后再试",
        "delivery" to "验证码发送失败，请稍后再试",
        "oauth_state" to "登录超时，请重试",
        "oauth_denied" to "已取消授权",
        "oauth_failed" to "第三方登录失败，请重试",
        "network" to "网络不可用，请重试",
    )

    private val byField = mapOf(
        "code" to "验证码错误或已过期",
        "target" to "格式不正确",
        "email" to "格式不正确",
        "phone" to "格式不正确",
        "password" to "密码至少 8 位",
    )

    /** Prefer [code], then any of [fields]; never surfaces [code] verbatim. */
    fun message(code: String?, fields: List<String> = emptyList()): String {
        // A null or unknown code misses here and falls through, so a null code can still produce a
        // field message or the fallback.
        byCode[code]?.let { return it }
        // Only the first field found in byField wins; unrecognised entries are skipped, so the
        // order of fields decides the message.
        fields.firstNotNullOfOrNull { byField[it] }?.let { return it }
        // A code that is really a field name, e.g. "password", still gets its field message.
        byField[code]?.let { return it }
        return FALLBACK
    }
}
