/*
 * Renders the folders list's connected-device header from a host profile, the UI state and the
 * imported projects, all captured at construction and read on each composition.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class FoldersScreenConnectedBar(
    private val host: HostProfile?,
    private val state: UiState,
    private val allProjects: List<CatalogProject>,
    private val colors: CompanionColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // With no host profile the name falls back to a fixed label. The dot takes the pass colour
        // only while the connection is Online, otherwise the tertiary text colour.
        ConnectedDeviceBar(
            name = host?.name ?: "Dimo 桌面端",
            subtitle = "已导入 ${allProjects.size} 个项目",
            dotColor = if (state.connection == ConnectionState.Online) colors.pass else colors.textTertiary,
        )
    }
}
