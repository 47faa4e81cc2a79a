package dev.qualatia.companion.app

/** 电脑连接半屏的阶段。 */
sealed interface DesktopConnectStage {
    /** 同步中。 */
    data object Syncing : DesktopConnectStage

    /** 选择电脑。 */
    data object Choosing : DesktopConnectStage

    /** 等待电脑端确认。 */
    data class AwaitingApproval(
        val target: DesktopConnectTarget,
        val sasCode: String,
        val hostName: String
    ) : DesktopConnectStage

    /** 正在连接目标电脑。 */
    data class Connecting(val target: DesktopConnectTarget) : DesktopConnectStage

    /** 连接失败；retryTarget 为可重试的目标，可为空。 */
    data class Failed(val message: String, val retryTarget: DesktopConnectTarget?) : DesktopConnectStage
}
