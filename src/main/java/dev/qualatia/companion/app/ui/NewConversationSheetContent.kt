/*
 * Draws the new-conversation sheet's picker rows for one agent: a mode row when the agent has
 * session modes, then one row per shown config option. Every row shares openPicker, which holds
 * "mode", an option key or null, so opening one picker closes any other. Picks are written into
 * modeId and into configValues keyed by option key, where the caller reads them back.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.SessionMode
import dev.qualatia.companion.configOptionCurrentLabel
import dev.qualatia.companion.isModeOption

private class NewConversationSheetContent(
    private val agent: CatalogAgent,
    private val openPicker: MutableState<String?>,
    private val modeId: MutableState<String>,
    private val configValues: MutableState<Map<String, String>>,
) {

    @Composable
    @Suppress("FunctionName")
    operator fun invoke(
        surfaceCard: ColumnScope,
    ) {
        // The filter below uses this so that mode options get rows of their own only when no mode
        // row is drawn.
        val noModes: Boolean = agent.sessionModes.isEmpty()
        if (agent.sessionModes.isNotEmpty()) {
            // Falls back to the agent's current mode when modeId matches none; if neither matches,
            // the row shows the raw modeId, or an em dash when it is blank.
            val selectedMode: SessionMode? = agent.sessionModes.firstOrNull { it.id == modeId.value } ?: agent.sessionModes.firstOrNull { it.id == agent.currentModeId }
            ConfigPickerRow(
                label = "Mode",
                value = (selectedMode?.label ?: modeId.value.ifBlank { "\u2014" }),
                open = (openPicker.value == "mode"),
                choices = agent.sessionModes.map { it.label to it.id },
                selectedId = modeId.value.ifBlank { agent.currentModeId },
                onToggle = { openPicker.value = if (openPicker.value == "mode") null else "mode" },
                onDismiss = { openPicker.value = null },
                onSelect = { id ->
                    modeId.value = id
                    openPicker.value = null
                },
            )
        }

        // Mode options are covered by the row above when the agent has session modes;
        // options with neither choices nor a value are not shown.
        val surfaceOptions: List<SessionConfigOption> = agent.sessionConfig.filter { option ->
            (noModes || !isModeOption(option)) && (option.choices.isNotEmpty() || option.value.isNotBlank())
        }
        // A value picked earlier in configValues wins over the option's own value.
        surfaceOptions.forEach { option ->
            val value: String = configValues.value[option.key] ?: option.value
            val valueLabel: String = configOptionCurrentLabel(option, value)
            // Options whose current value resolves to a blank label get no row.
            if (valueLabel.isNotBlank()) {
                // Options with no choices still show their value, but in a disabled row.
                ConfigPickerRow(
                    label = option.label.ifBlank { option.key },
                    value = valueLabel,
                    open = (openPicker.value == option.key),
                    choices = option.choices.map { choice -> choice.label.ifBlank { choice.value } to choice.value },
                    selectedId = value,
                    enabled = option.choices.isNotEmpty(),
                    onToggle = { openPicker.value = if (openPicker.value == option.key) null else option.key },
                    onDismiss = { openPicker.value = null },
                    onSelect = { id ->
                        configValues.value = configValues.value + (option.key to id)
                        openPicker.value = null
                    },
                )
            }
        }
    }
}
