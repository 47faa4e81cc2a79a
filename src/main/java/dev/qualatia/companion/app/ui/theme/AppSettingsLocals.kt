/*
 * Holds composition locals for app settings, and l() reads the language local to choose between
 * the Chinese and English strings.
 */
package dev.qualatia.companion.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

val LocalAppLanguage = androidx.compose.runtime.compositionLocalOf { AppLanguage.ZhHans }

/**
 * Defaults to true when no provider sets it.
 */
val LocalConfirmHighRiskApproval = androidx.compose.runtime.compositionLocalOf { true }

/** Returns the text matching the current app language. */
@Composable
fun l(zh: String, en: String): String =
    if (LocalAppLanguage.current == AppLanguage.En) en else zh
