package dev.qualatia.companion.app

/** 已连接电脑的跨端握手 SAS 提示：电脑名与配对码。 */
data class ConnectedSasNotice(
    val id: String,
    val hostName: String,
    val sasCode: String
)
