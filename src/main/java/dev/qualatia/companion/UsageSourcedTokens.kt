package dev.qualatia.companion

data class UsageSourcedTokens(
    val protocolTokens: UsageTokenCounts? = null,
    val vendorLog: UsageTokenCounts? = null,
    val sourcesDisagree: Boolean = false,
) {
    // Vendor log wins when it has a non-zero total, then protocol tokens; otherwise any present source, else zeros.
    val preferred: UsageTokenCounts
        get() {
            vendorLog?.takeIf { it.resolvedTotal > 0 }?.let { return it }
            protocolTokens?.takeIf { it.resolvedTotal > 0 }?.let { return it }
            // Reached only when neither total is positive; a present vendor log still beats
            // protocol tokens.
            return vendorLog ?: protocolTokens ?: UsageTokenCounts()
        }
}
