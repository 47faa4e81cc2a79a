/*
 * Fills a primary button with an 18dp onAccent spinner while loading, otherwise with the label in
 * labelLarge style.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.ui.theme.CompanionColors

/**
 * Loading state and label are fixed at construction, so switching between spinner and label needs
 * a new instance.
 */
class PrimaryButtonContent(
    private val loading: Boolean,
    private val colors: CompanionColors,
    private val label: String
) {

    /**
     * The scope is taken only so a row content lambda can call this as content(this); it is not
     * used inside.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.onAccent,
                strokeWidth = 2.dp
            )
        } else {
            // Shown only when not loading, so spinner and label never appear together.
            Text(
                label,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
