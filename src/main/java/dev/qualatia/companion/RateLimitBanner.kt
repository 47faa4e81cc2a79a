package dev.qualatia.companion

/** A rate-limited turn: when the quota comes back, if known. */
data class RateLimitBanner(
    val rowId: String,
    val engine: String,
    val resetAtMs: Long?,
    val retryAfterSeconds: Long?,
    val message: String,
)
