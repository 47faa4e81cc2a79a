/*
 * Wraps a Material Button with a fixed height, shape and accent colours, and draws its inside
 * through PrimaryButtonContent. The button is enabled only when enabled is true and loading is
 * false. When disabled, the container fades to 40% alpha while the content keeps its normal
 * colour. Only label reaches the content; it defaults to text, so a caller passing both sees
 * label.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/**
 * The full-width accent button; while loading it shows a spinner (PrimaryButtonContent) and takes
 * no taps. Callers name the text either text or label.
 */
@Composable
fun PrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    label: String = text,
    modifier: Modifier = Modifier,
) {
    val colors = QualatiaTheme.colors
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.accent,
            contentColor = colors.onAccent,
            disabledContainerColor = colors.accent.copy(alpha = 0.4f),
            disabledContentColor = colors.onAccent,
        ),
    ) { PrimaryButtonContent(loading, colors, label)(this) }
}
