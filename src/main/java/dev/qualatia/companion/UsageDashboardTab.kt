/*
 * Dashboard tabs, each paired with a fixed label string; declaration order sets each ordinal.
 */
package dev.qualatia.companion

enum class UsageDashboardTab(val label: String) {
    Overview("概览"),
    Folders("目录"),
    Agents("Agent"),
    Models("模型"),
    Sessions("会话"),
    Plan("套餐"),
}
