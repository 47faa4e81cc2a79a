/*
 * Describes one quota window and derives display values from its raw fields. These are a rounded,
 * clamped used percent and its complement, a title chosen by id with a fallback based on window
 * length, and a coarse countdown to the reset time. Every derived value is recomputed on each
 * access from the nullable fields, so an absent input yields null or a fallback rather than a
 * stored default.
 */
package dev.qualatia.companion

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 单个配额窗口（5 小时 / 周 / 月 / 额外用量）。
 */
data class PlanUsageWindow(
    val id: String,
    /** 已用百分比，可能为空。 */
    val usedPercent: Double? = null,
    val windowMinutes: Long? = null,
    val resetsAtMs: Long? = null,
) {
    /** 0–100。 */
    val clampedUsedPercent: Int?
        get() = usedPercent?.roundToInt()?.coerceIn(0, 100)

    /** 剩余百分比 */
    val remainingPercent: Int?
        get() = clampedUsedPercent?.let { (100 - it).coerceAtLeast(0) }

    /** 给 UI 显示的中文标题。 */
    val localizedTitle: String
        get() = when (id) {
            "five_hour" -> "5 小时窗口"
            "seven_day" -> "每周窗口（全部模型）"
            "seven_day_opus" -> "每周窗口（Opus）"
            "seven_day_sonnet" -> "每周窗口（Sonnet）"
            "extra_usage" -> "额外用量（本月）"
            "weekly" -> "每周窗口"
            "monthly" -> "每月窗口"
            "claude_gpt_five_hour" -> "Claude/GPT 5 小时"
            "claude_gpt_weekly" -> "Claude/GPT 每周"
            "gemini_five_hour" -> "Gemini 5 小时"
            "gemini_weekly" -> "Gemini 每周"
            "cursor_models" -> "Cursor 模型"
            "plan_period" -> "滚动窗口"
            "secondary" -> "次限额窗口"
            "primary" -> "主限额窗口"
            "argon_five_hour" -> "Gemini 4 Argon 5 小时"
            "argon_weekly" -> "Gemini 4 Argon 每周"
            "other_models" -> "其它模型"
            else -> {
                // Unknown ids get a title built from the window length, and a null or zero length
                // yields the raw id.
                val mins = windowMinutes ?: 0L
                when {
                    // Whole days are tried before whole hours, so 10080 gives 7 days rather than
                    // 168 hours, 300 gives 5 hours, and 90, which divides by neither, gives the
                    // id.
                    mins > 0 && mins % 1_440L == 0L -> "${mins / 1_440L} 天窗口"
                    mins > 0 && mins % 60L == 0L -> "${mins / 60L} 小时窗口"
                    else -> id
                }
            }
        }

    /** 给 UI 显示的重置时间文案（粗粒度）。 */
    fun resetLabel(nowMs: Long = System.currentTimeMillis()): String? {
        // With no reset time there is no label, and nowMs defaults to the wall clock but can be
        // passed in.
        val resetMs = resetsAtMs ?: return null
        val deltaMs = resetMs - nowMs
        // Anything up to one minute away, including reset times already past, counts as imminent.
        if (deltaMs <= 60_000L) return "即将重置"
        val minutes = ceil(deltaMs / 60_000.0).toInt()
        if (minutes < 60) return "$minutes 分钟后重置"
        // Each unit rounds up from the already rounded smaller unit. For example, 5,400,000 ms is
        // 90 minutes, then 2 hours. And 23 h 1 min is 1,381 minutes, then 24 hours, so it reports
        // 1 day.
        val hours = ceil(minutes / 60.0).toInt()
        if (hours < 24) return "$hours 小时后重置"
        val days = ceil(hours / 24.0).toInt()
        return "$days 天后重置"
    }
}
