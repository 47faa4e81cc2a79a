/*
 * Wraps a modal bottom sheet in a fixed layout: a title row, then the caller's content in a
 * scrolling column. The title is centred, with an optional confirm button pinned to the end of the
 * same row. Dismissal is left to the caller, who must stop composing the sheet when onDismiss
 * fires.
 */
package dev.qualatia.companion.app.ui.timeline

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/**
 * A bottom sheet that is dragged down to dismiss: a centred title, an optional confirm action on
 * the right, and the content scrolling below.
 */
@Composable
fun DraggableSheet(
    title: String,
    onDismiss: () -> Unit,
    confirmText: String? = null,
    confirmEnabled: Boolean = true,
    onConfirm: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = QualatiaTheme.colors
    // Swiping down, tapping the scrim or pressing back all reach onDismiss through the sheet's
    // dismiss request.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.sheet) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text(
                title,
                modifier = Modifier.align(Alignment.Center).padding(vertical = 10.dp),
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The confirm button needs both a label and a handler; with either one missing, only
            // the title shows. When disabled, it stays visible in the tertiary colour.
            if (confirmText != null && onConfirm != null) {
                TextButton(onClick = onConfirm, enabled = confirmEnabled, modifier = Modifier.align(Alignment.CenterEnd)) {
                    Text(confirmText, color = if (confirmEnabled) colors.accent else colors.textTertiary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Only this column scrolls, so the title row stays in place above the content. The 24 dp
        // bottom padding keeps the last content clear of the sheet's edge.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            content = content,
        )
    }
}
