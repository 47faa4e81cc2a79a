package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs [content] on [composer] the way compiled code calls a composable lambda: as a function of
 * (Composer, Int). Used by the classes that hold a screen's arguments and are invoked with a
 * composer (PromptBarContentLambda, ThreadSettingsSheetContentLambda).
 */
@Suppress("UNCHECKED_CAST")
internal fun invokeComposable(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}
