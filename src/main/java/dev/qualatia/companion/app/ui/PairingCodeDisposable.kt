package dev.qualatia.companion.app.ui

import androidx.compose.runtime.DisposableEffectResult

import dev.qualatia.companion.app.CompanionModel

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
internal class PairingCodeDisposable(
    private val model: CompanionModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Tear down the inline LAN host when this screen leaves composition.
        model.cancelLanHostInline()
    }
}
