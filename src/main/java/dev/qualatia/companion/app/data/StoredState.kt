/*
 * Bundles the selected host id, host profiles, appearance, accent, language, stream display
 * preferences, two boolean toggles and a custom relay origin into one value.
 */
package dev.qualatia.companion.app.data

import dev.qualatia.companion.app.ui.theme.AccentChoice
import dev.qualatia.companion.app.ui.theme.AppLanguage
import dev.qualatia.companion.app.ui.theme.Appearance

/**
 * Every property has a default, so StoredState() is a complete state.
 */
data class StoredState(
    val selectedHostId: String? = null,
    val profiles: List<HostProfile> = emptyList(),
    val appearance: Appearance = Appearance.System,
    val streamDisplay: StreamDisplayPrefs = StreamDisplayPrefs(),
    val accent: AccentChoice = AccentChoice.Ink,
    val language: AppLanguage = AppLanguage.ZhHans,
    val confirmHighRiskApproval: Boolean = true,
    val muteForegroundNotifications: Boolean = true,
    val customRelayOrigin: String = "",
)
