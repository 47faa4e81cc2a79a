/*
 * Holds one account snapshot and derives its credit state on every read. Grants are filtered
 * against server time, or the device clock when that is blank, and the active ones are summed into
 * total and remaining amounts whose ratio feeds remainingRatio. hasActiveCreditsOrTier combines
 * tier, balance and active grants, and both canUseCloudRelay and planDisplayName fall back to it.
 */
package dev.qualatia.companion.app.data

import dev.qualatia.companion.AssignedRelayServer
import java.time.Instant

data class QualaTiaAccountOverview(
    /** 已登录账户的用户信息。 */
    val user: QualaTiaAccountUser,
    /** 账户级余额，单位是 micro-credit。 */
    val balanceMicro: Long = 0L,
    /** 后端返回的服务端时间，用于判断授信是否有效；为空时使用本机当前时间。 */
    val serverNow: String = "",
    /** 授信/额度授予记录。 */
    val grants: List<QualaTiaCreditGrant> = emptyList(),
    /** 近 30 天用量对象。 */
    val usage30d: QualaTiaUsage30d = QualaTiaUsage30d(),
    /** 服务端返回的云端中继权限。为空时回退到余额/授信判定。 */
    val relayPermission: Boolean? = null,
    /** 服务端当前分配给账户的 Relay 服务器。 */
    val assignedRelayServer: AssignedRelayServer? = null
) {
    val activeGrants: List<QualaTiaCreditGrant>
        get() {
            // A blank server time is replaced by the device clock in Instant's ISO-8601 text, so
            // isActive always gets a string.
            val now = serverNow.ifBlank { Instant.now().toString() }
            return grants.filter { it.isActive(now) }
        }

    /** 当前有效授信的初始授予额度之和。 */
    val activeTotalMicro: Long
        get() = activeGrants.fold(0L) { sum, grant -> sum + grant.amountMicro }

    /** 当前有效授信额度的剩余量之和。 */
    val activeRemainingMicro: Long
        get() = activeGrants.fold(0L) { sum, grant -> sum + grant.remainingMicro }

    /** 剩余额度占比；没有有效授信额度时，余额为正取 1，否则取 0。 */
    val remainingRatio: Float
        get() {
            if (activeTotalMicro > 0L) {
                // Example: 250,000 remaining of 1,000,000 granted gives 0.25; remaining above
                // total is clamped to 1.
                return (activeRemainingMicro.toDouble() / activeTotalMicro.toDouble())
                    .coerceIn(0.0, 1.0)
                    .toFloat()
            }
            // Reached when there are no active grants or their amounts sum to zero or less.
            return if (balanceMicro > 0L) 1f else 0f
        }

    /**
     * Any tier string other than "regular", including unknown ones, counts as active on its own.
     */
    val hasActiveCreditsOrTier: Boolean
        get() = user.tier != "regular" ||
            balanceMicro > 0L ||
            activeGrants.isNotEmpty()

    /**
     * 优先使用服务端明确返回的云端中继权限；
     * 没有返回时，按会员档位、余额或有效授信判定。
     */
    val canUseCloudRelay: Boolean
        get() = relayPermission ?: hasActiveCreditsOrTier

    /**
     * An unlisted tier other than "regular" always shows the activated pay-as-you-go label, since
     * hasActiveCreditsOrTier is then true.
     */
    val planDisplayName: String
        get() =
            when (user.tier) {
                "sponsor" -> "Dimo 赞助会员"
                "subscriber" -> "Dimo 订阅会员"
                "beta" -> "Dimo Beta 计划"
                "admin" -> "Dimo 管理员"
                else -> if (hasActiveCreditsOrTier) "按量付费 · 已激活" else "Dimo 免费版"
            }
}
