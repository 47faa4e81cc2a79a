/*
 * Font-style picker that writes the chosen label into a MutableState owned by the caller; the
 * onChange lambda is rebuilt only when a different state object is passed.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun SettingsScreenFontStyleChoice(fontStyle: MutableState<String>) {
    SettingChoice(
        title = "字体风格",
        options = listOf("系统默认" to "系统默认", "圆体" to "圆体", "等宽" to "等宽"),
        selected = fontStyle.value,
        onChange = remember(fontStyle) { { v: String -> fontStyle.value = v } },
    )
}
