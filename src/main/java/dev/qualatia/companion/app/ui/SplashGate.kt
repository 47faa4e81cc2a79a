package dev.qualatia.companion.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import kotlinx.coroutines.delay

// How long the brand mark stays up at a cold start.
private const val SPLASH_MS = 600L

/**
 * The launch splash: the brand mark on the theme background, then [content]. Saved across
 * recreation, so a rotation does not show the splash again.
 */
@Composable
fun SplashGate(content: @Composable () -> Unit) {
    var ready by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(SPLASH_MS)
        ready = true
    }
    Crossfade(targetState = ready, label = "splash") { shown ->
        if (shown) {
            content()
        } else {
            Box(
                modifier = Modifier.fillMaxSize().background(QualatiaTheme.colors.bg),
                contentAlignment = Alignment.Center,
            ) {
                BrandMark(size = 72.dp)
            }
        }
    }
}
