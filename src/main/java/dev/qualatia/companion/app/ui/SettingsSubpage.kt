package dev.qualatia.companion.app.ui

/** 设置页级别：主设置页 / 模型强度页 / 运行环境页。 */
enum class SettingsSubpage { Main, Effort, Runtime }
