package dev.qualatia.companion

/// 一次配对成功后的产物。
data class PairingResult(
    val hostId: String,
    val session: CompanionSession,
    val tried: List<String>
)
