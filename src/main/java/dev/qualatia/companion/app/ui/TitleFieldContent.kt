/*
 * Binds a title text field to a caller-owned MutableState, writing each edit straight back.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * [TitleFieldContent] 会话标题输入区内容。
 */
@Composable
private fun TitleFieldContent(titleState: MutableState<String>) {
    val title = titleState.value
    // An empty value shows the placeholder hint.
    TextField(
        value = title,
        onValueChange = { titleState.value = it },
        placeholder = "不填则使用首条消息自动命名",
    )
}
