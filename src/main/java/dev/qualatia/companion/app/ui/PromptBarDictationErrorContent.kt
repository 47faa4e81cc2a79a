/*
 * Shows the current dictation error as small secondary-colored text inside an animated visibility
 * block, and shows nothing when there is no error.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
internal fun AnimatedVisibilityScope.PromptBarDictationErrorContent(
    dictationError: MutableState<String?>,
    colors: CompanionColors,
) {
    // Reading the state here makes a new or cleared error recompose this content; null ends it
    // with no output.
    val currentError = dictationError.value ?: return
    Text(
        text = currentError,
        modifier = Modifier.padding(horizontal = 8.dp),
        color = colors.textSecondary,
        fontSize = 12.sp,
    )
}
