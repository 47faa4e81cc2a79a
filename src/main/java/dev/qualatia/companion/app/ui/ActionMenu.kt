/*
 * Shows a popup column of tappable labels, placed at the press point by PressAnchorPosition. The
 * caller owns the open state and closes the menu through onDismiss.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/**
 * The long-press context menu, opened at the press point (window coordinates). A tap on an item
 * closes the menu and runs the item; danger items are drawn in the danger colour.
 */
@Composable
fun ActionMenu(items: List<ActionMenuItem>, onDismiss: () -> Unit, anchor: Offset) {
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // A focusable popup takes focus, so back presses and outside touches reach onDismissRequest.
    Popup(
        popupPositionProvider = PressAnchorPosition(anchor),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Shadow is applied before clip so the clip does not cut it away. One shape serves shadow,
        // clip and border.
        Column(
            modifier = Modifier
                .widthIn(min = 180.dp)
                .shadow(12.dp, shape)
                .clip(shape)
                .background(colors.bgElevated)
                .border(0.6.dp, colors.stroke, shape)
                .padding(vertical = 4.dp),
        ) {
            // Rows appear in list order. An empty list still shows the padded, minimum-width
            // frame.
            items.forEach { item ->
                Text(
                    item.label,
                    modifier = Modifier
                        .clickable {
                            // The menu is asked to close before the action runs, so an action that
                            // throws has still closed it.
                            onDismiss()
                            item.onClick()
                        }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    color = if (item.danger) colors.danger else colors.textPrimary,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
