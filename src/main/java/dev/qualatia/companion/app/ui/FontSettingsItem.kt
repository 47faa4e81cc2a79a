/*
 * Shows the font settings as two labelled groups of options, one for font family and one for font
 * size. Each group's current choice lives only in this composable's saveable state, stored as the
 * option's label string. Each options composable reports a pick through onSelected, which
 * overwrites that state and triggers a recomposition with the new selection.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.FontSettingsItem() {
        // rememberSaveable keeps both choices across configuration changes such as rotation.
        // Nothing in this item writes them anywhere else.
        var fontSize by rememberSaveable { mutableStateOf("标准") }
        var fontFamily by rememberSaveable { mutableStateOf("系统默认") }
        // The 14 dp spacing separates each group label from its card.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            GroupLabel("字体样式")
            IosSettingsCard {
                FontStyleOptions(
                    selected = fontFamily,
                    onSelected = { fontFamily = it },
                )
            }
            GroupLabel("字号大小")
            IosSettingsCard {
                FontSizeOptions(
                    selected = fontSize,
                    onSelected = { fontSize = it },
                )
            }
        }
}
