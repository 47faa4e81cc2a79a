/*
 * Picks the write-mode button text from one flag, showing the isolated label when isIsolated is
 * true and the serial label otherwise.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** 写入模式按钮文字（独立隔离 / 串行写入）。 */
@Composable
internal fun RowScope.IsolationModeLabel(
    isIsolated: Boolean,
) {
    Text(
        text = if (isIsolated) "独立隔离" else "串行写入",
        fontSize = 13.sp,
    )
}
