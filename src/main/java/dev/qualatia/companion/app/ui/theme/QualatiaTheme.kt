package dev.qualatia.companion.app.ui.theme

import androidx.compose.runtime.Composable

/**
 * Convenience accessor for the current [CompanionColors] provided through
 * [LocalCompanionColors].
 */
object QualatiaTheme {
    /**
     * Readable only during composition. Returns whatever the nearest LocalCompanionColors provider
     * supplies.
     */
    val colors: CompanionColors
        @Composable get() = LocalCompanionColors.current
}
