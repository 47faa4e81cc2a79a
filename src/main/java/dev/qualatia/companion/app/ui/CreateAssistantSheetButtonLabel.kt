/*
 * Labels the create button, reading creating so the text switches between in-progress and plain
 * create whenever that state flips.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.CreateAssistantSheetButtonLabel(creating: MutableState<Boolean>) {
    Text(if (creating.component1()) "创建中…" else "创建")
}
