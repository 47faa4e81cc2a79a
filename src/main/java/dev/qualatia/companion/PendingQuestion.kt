/*
 * Models a question awaiting an answer and builds it from a loosely shaped event payload. At each
 * level several spellings of a key are accepted, so differently named fields fill the same
 * properties.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

/// 待回答的结构化提问：题目 id、题面、可选项与可选的 JSON Schema。
data class PendingQuestion(
    val id: String,                           // question / feedback id
    val prompt: String,
    val options: List<PermissionOption> = emptyList(),
    val schema: JsonValue? = null,
) {
    companion object {
        /// 从事件 payload 解析（兼容 `event` / `request` 嵌套）。找不到题目 id 返回 null。
        fun from(payload: JsonValue?): PendingQuestion? {
            val obj = payload?.asObject() ?: return null
            // Descends into an optional "event" object and then an optional "request" object,
            // staying at the current level when either is absent.
            val evt = obj.objOrNull("event") ?: obj
            val req = evt.objOrNull("request") ?: evt
            val id = req.textAny("question_id", "questionId", "feedback_id", "feedbackId", "id")
            // A blank id rejects the whole payload, even when a prompt or options are present.
            if (id.isBlank()) return null
            val prompt = req.textAny("prompt", "question", "title", "message")
            // Plain strings become options whose id and label are the trimmed text, with kind
            // "choice". An object needs an id-like key; its label falls back to that id and its
            // kind to "choice". Any other element is dropped.
            val options = (req.arrOrNull("options") ?: emptyList()).mapNotNull { el ->
                when (el) {
                    is JsonValue.Text -> el.value.trim().takeIf { it.isNotBlank() }?.let {
                        PermissionOption(it, it, "choice")
                    }
                    is JsonValue.Object -> {
                        val oid = el.textAny("option_id", "optionId", "id", "label", "name")
                        if (oid.isBlank()) null
                        else PermissionOption(oid, el.textAny("label", "name").ifBlank { oid },
                            el.textAny("kind").ifBlank { "choice" })
                    }
                    else -> null
                }
            }
            val schema = (req.value["schema"] ?: req.value["requested_schema"] ?: req.value["requestedSchema"])
                ?.takeIf { it !is JsonValue.Null }
            return PendingQuestion(id, prompt, options, schema)
        }
    }
}
