package dev.qualatia.companion.app

/** 电脑连接半屏的状态：阶段与选中的电脑。 */
data class DesktopConnectSheet(
    val stage: DesktopConnectStage = DesktopConnectStage.Syncing,
    val selectedHostId: String? = null
)
