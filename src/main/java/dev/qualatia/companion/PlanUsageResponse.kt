/*
 * Result of a plan usage query: usage data, an unavailable reason code, or an error message, and
 * callers branch on the sealed subtype.
 */
package dev.qualatia.companion

sealed class PlanUsageResponse {
    data class Ok(val usage: AgentPlanUsage) : PlanUsageResponse()
    /**
     * The reason code is matched case-insensitively for the UI text, and unrecognised codes are
     * shown as-is.
     */
    data class Unavailable(val reason: String) : PlanUsageResponse() {
        /** 给 UI 展示的中文文案。 */
        val unavailableDescription: String
            get() = when (reason.uppercase()) {
                "NOT_LOGGED_IN" -> "未检测到登录凭据，请先在设置中登录"
                "TOKEN_EXPIRED" -> "登录凭据已过期，请在设置中重新登录"
                "CLI_NOT_FOUND" -> "未找到已安装的程序，请先在设置中安装并登录"
                "UNSUPPORTED_AGENT" -> "该 Agent 不提供套餐额度信息"
                else -> reason
            }
    }
    data class Error(val message: String) : PlanUsageResponse()
}
