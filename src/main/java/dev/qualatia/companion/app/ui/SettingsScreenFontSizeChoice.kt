/*
 * Reading font-size picker that writes the chosen label into a MutableState owned by the caller;
 * the onChange lambda is rebuilt only when a different state object is passed.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun SettingsScreenFontSizeChoice(fontSize: MutableState<String>) {
    SettingChoice(
        title = "阅读字号",
        options = listOf("紧凑" to "紧凑", "标准" to "标准", "偏大" to "偏大"),
        selected = fontSize.value,
        onChange = remember(fontSize) { { v: String -> fontSize.value = v } },
    )
}
