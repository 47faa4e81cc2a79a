package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/**
 * Phone-screen backdrop: fills the available space with the theme's `bg`
 * color and draws [content] on top of it.
 */
@Composable
fun GlowBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val c = QualatiaTheme.colors
    // The caller's modifier comes first, so its padding or size limits also shrink the painted
    // background.
    Box(modifier.fillMaxSize().background(c.bg)) {
        content()
    }
}
