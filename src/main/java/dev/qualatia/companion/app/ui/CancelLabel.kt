/*
 * Renders the cancel label for dialog buttons inside a row, taking its secondary text color from
 * the palette held by the wrapper class.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.l

/**
 * Holds the palette so that Label can be called as a RowScope extension through with.
 */
private class CancelLabel(private val colors: CompanionColors) {
    @Composable
    fun RowScope.Label() {
        Text(l("取消", "Cancel"), color = colors.textSecondary)
    }
}

/** The cancel label in the current palette, for dialog buttons. */
@Composable
internal fun RowScope.cancelLabel() = with(CancelLabel(QualatiaTheme.colors)) { Label() }
