/*
 * Holds one message in a collaboration space and derives display values from it: an id taken from
 * the raw or envelope id, a draft key while streaming, an operation key, or the sequence number.
 * It also gives draft status, an effective turn id and reactions grouped by emoji.
 */
package dev.qualatia.companion

data class CollabSpaceMessage(
    val rawId: String? = null,
    val seq: Int = 0,
    val origin: String? = null,
    val inReplyTo: String? = null,
    val streaming: Boolean = false,
    val operationId: String? = null,
    val turnId: String? = null,
    val receipts: List<CollabDeliveryReceipt> = emptyList(),
    val envelope: CollabMessageEnvelope = CollabMessageEnvelope(),
) {
    val id: String
        get() {
            // The URI prefix is stripped, and a null rawId falls back to the envelope id.
            val raw = (rawId ?: envelope.id ?: "").replace("qualatia://space-message/", "")
            if (raw.isNotBlank()) return raw
            // While streaming, derive a draft id from the turn, operation or sender.
            if (streaming) {
                val turn = (turnId?.takeIf { it.isNotBlank() }
                    ?: operationId?.takeIf { it.isNotBlank() }
                    ?: envelope.sender?.takeIf { it.isNotBlank() })
                if (turn != null) return "draft:$turn"
            }
            // When operationId is set but no canonical id yet and we have no seq, prefer op: id.
            val opId = operationId
            // Example: operationId "x7" with seq 0 gives "op:x7", but with seq 5 the result is
            // "seq-5".
            if (opId?.isNotBlank() == true && seq <= 0) return "op:$opId"
            return "seq-$seq"
        }

    val isStreamingDraft: Boolean
        get() = streaming || id.startsWith("draft:") || rawId?.startsWith("draft:") == true

    val effectiveTurnId: String?
        get() = turnId?.takeIf { it.isNotBlank() }
            ?: id.takeIf { it.startsWith("draft:") }?.removePrefix("draft:")?.takeIf { it.isNotBlank() }
            ?: rawId?.takeIf { it.startsWith("draft:") }?.removePrefix("draft:")?.takeIf { it.isNotBlank() }

    val isFromUser: Boolean get() = origin == "user" || envelope.isFromUser

    val groupedReactions: List<GroupedReaction>
        get() {
            val order = mutableListOf<String>()
            val counts = mutableMapOf<String, Int>()
            val personReacted = mutableSetOf<String>()
            // order keeps first appearance, so reactions A, B, A become A with count 2, then B
            // with count 1.
            for (r in envelope.reactions) {
                if (counts[r.emoji] == null) order.add(r.emoji)
                counts[r.emoji] = (counts[r.emoji] ?: 0) + 1
                // byUser holds when any reaction with that emoji has actor person or user, in any
                // case.
                if (r.actor.equals("person", ignoreCase = true) || r.actor.equals("user", ignoreCase = true)) {
                    personReacted.add(r.emoji)
                }
            }
            return order.map { emoji ->
                GroupedReaction(emoji = emoji, count = counts[emoji] ?: 1, byUser = emoji in personReacted)
            }
        }
}
