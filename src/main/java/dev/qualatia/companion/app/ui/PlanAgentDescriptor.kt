package dev.qualatia.companion.app.ui

/**
 * An agent whose subscription plan the board can show; equality and copy cover all three string
 * fields.
 */
internal data class PlanAgentDescriptor(val id: String, val title: String, val sourceNote: String)

/** The agents offered on the board's plan tab, in chip order; the desktop reads each one's plan. */
internal val planAgentDescriptors = listOf(
    PlanAgentDescriptor("claude_code", "Claude Code", "Claude 订阅的 5 小时与每周窗口"),
    PlanAgentDescriptor("codex", "Codex", "ChatGPT 订阅的主、次限额窗口"),
    PlanAgentDescriptor("gemini", "Gemini CLI", "Gemini 的 5 小时与每周窗口"),
    PlanAgentDescriptor("cursor", "Cursor", "Cursor 订阅的模型用量"),
    PlanAgentDescriptor("antigravity", "Google Antigravity", "Antigravity 的各模型窗口"),
)
