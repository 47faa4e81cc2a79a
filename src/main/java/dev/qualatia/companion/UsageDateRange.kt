/*
 * Date range choices, each pairing a raw value such as "7d" with a label.
 */
package dev.qualatia.companion

enum class UsageDateRange(val rawValue: String, val label: String) {
    SevenDays("7d", "7天"),
    ThirtyDays("30d", "30天"),
    All("all", "全部"),
}
