/*
 * Describes one collaboration message and derives display values from it. isFromUser and isSystem
 * classify the sender, displaySender picks a shown name from them, and recipientLabels drops blank
 * and user entries from the to list. Each value is recomputed on every read.
 */
package dev.qualatia.companion

/**
 * 协作消息信封：发送者、正文、摘要、收件人、发布时间、会话与表态等字段。
 */
data class CollabMessageEnvelope(
    val id: String? = null,
    val sender: String = "",
    val content: String = "",
    val summary: String? = null,
    val to: List<String> = emptyList(),
    val published: String? = null,
    val conversationId: String? = null,
    val reactions: List<CollabReaction> = emptyList(),
) {
    /** 发送者是否为用户本人（"person"/"user"/"你"/"用户"）。 */
    val isFromUser: Boolean
        get() {
            val s = sender.trim().lowercase()
            return s == "person" || s == "user" || sender == "\u4f60" || sender == "\u7528\u6237"
        }

    val isSystem: Boolean get() = sender.trim().equals("system", ignoreCase = true)

    /** 展示用发送者名：人 -> "你"，系统 -> "系统"，其余原样；空名回落 "助手"。 */
    val displaySender: String
        get() = when {
            // Checks run in order, so a sender of " System " gets the system label, and only a
            // blank name reaches the fallback.
            isFromUser -> "\u4f60"
            isSystem -> "\u7cfb\u7edf"
            sender.isBlank() -> "\u52a9\u624b"
            else -> sender
        }

    /** 展示用的收件人名列表：去掉空项和指向用户本人的引用，其余去掉开头的 "@"。 */
    val recipientLabels: List<String>
        get() = to.mapNotNull { raw ->
            val r = raw.trim()
            if (r.isEmpty()) return@mapNotNull null
            val low = r.lowercase()
            if (low == "person" || low == "user" || r == "\u4f60" || r == "\u7528\u6237") return@mapNotNull null
            // Only one leading "@" is removed from the trimmed value, so "@@bot" becomes "@bot".
            r.removePrefix("@")
        }
}
