package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable

/** The font style picker of the font page; a tap is reported through onSelected. */
@Composable
fun FontStyleOptions(selected: String, onSelected: (String) -> Unit) =
    SettingChoice("字体风格", listOf("系统默认" to "系统默认", "圆体" to "圆体", "等宽" to "等宽"), selected, onSelected)

/** The text size picker of the font page; a tap is reported through onSelected. */
@Composable
fun FontSizeOptions(selected: String, onSelected: (String) -> Unit) =
    SettingChoice("阅读字号", listOf("紧凑" to "紧凑", "标准" to "标准", "偏大" to "偏大"), selected, onSelected)
