/*
 * Delivery receipt whose nullable fields resolve to one effective state, a display label and a
 * busy flag.
 */
package dev.qualatia.companion

data class CollabDeliveryReceipt(
    val conversationId: String? = null,
    val nickname: String? = null,
    val delivered: String? = null,
    val state: String? = null,
    val turnId: String? = null,
) {
    /**
     * Prefers a non-blank state, then a non-blank delivered value, else "queued"; e.g. state ""
     * with delivered "replied" gives "replied".
     */
    val effectiveState: String
        get() = state?.takeIf { it.isNotBlank() } ?: delivered?.takeIf { it.isNotBlank() } ?: "queued"
    /**
     * Unknown states are shown as their raw value.
     */
    val stateLabel: String
        get() = when (effectiveState) {
            "queued", "dispatched" -> "排队中"
            "processing" -> "处理中"
            "replied" -> "已回复"
            "passed" -> "已略过"
            "limit_reached" -> "达上限"
            "cancelled" -> "已取消"
            "timed_out" -> "超时"
            "failed" -> "失败"
            else -> effectiveState
        }
    /**
     * Queued and dispatched count as busy too, so a receipt with every field null reports
     * processing.
     */
    val isProcessing: Boolean get() = effectiveState == "processing" || effectiveState == "queued" || effectiveState == "dispatched"
}
