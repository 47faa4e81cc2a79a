/*
 * Wraps the monitor card content in an iOS-style settings card as a lazy list item, passing the
 * colors, section-open callback, UI state and model through to MonitorCardContent unchanged.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
internal fun LazyItemScope.MonitorItem(
    colors: CompanionColors,
    onOpen: (SettingsSection) -> Unit,
    state: UiState,
    model: CompanionModel,
) {
    IosSettingsCard {
        MonitorCardContent(colors, onOpen, state, model)
    }
}
