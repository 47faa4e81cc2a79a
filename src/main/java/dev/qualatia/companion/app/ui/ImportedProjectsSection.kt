/*
 * Renders a rounded card listing every imported project, with a header that shows how many there
 * are. Each project becomes an ImportedProjectRow whose tool count and selection state come from
 * the UiState snapshot passed in. Taps and long presses don't change the list here. They either
 * call CompanionModel.selectProject or write into the three MutableState holders the caller
 * supplies, so the caller owns those values and decides how to react to them.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.plexMono

internal class ImportedProjectsSection(
    private val colors: CompanionColors,
    private val allProjects: List<CatalogProject>,
    private val state: UiState,
    private val model: CompanionModel,
    private val browseWorkspaceDelegate: MutableState<Pair<String, String>?>,
    private val menuAnchorDelegate: MutableState<Offset>,
    private val menuProjectIdDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val cardShape = RoundedCornerShape(16.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cardShape)
                .background(colors.card)
                .border(0.6.dp, colors.textPrimary.copy(alpha = 0.08f), cardShape)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "已导入项目",
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // The badge counts allProjects, not workspaces, so three projects show 3 even if
                // one of them has no tools.
                Text(
                    allProjects.size.toString(),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(colors.textPrimary.copy(alpha = 0.06f))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    style = TextStyle(
                        color = colors.textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = plexMono,
                    ),
                )
            }
            // The workspace filter runs again for each project on every recomposition. When the
            // catalog is null, orEmpty gives an empty list, so toolCount is 0 and a tap falls
            // through to selectProject.
            allProjects.forEach { project ->
                val projectWorkspaces =
                    state.catalog?.workspaces.orEmpty().filter { it.projectId == project.id }
                // A long press writes the pressed offset and the project id into separate holders
                // from the same callback, so the menu position and its target project always refer
                // to the same row.
                ImportedProjectRow(
                    project = project,
                    toolCount = projectWorkspaces.size,
                    selected = project.id == state.selectedProjectId,
                    onClick = {
                        val onlyWorkspace = projectWorkspaces.firstOrNull()
                        if (onlyWorkspace != null) {
                            // With one or more workspaces, the first in catalog order wins: a
                            // project with workspaces w1 and w2 sets the pair (w1's id, project
                            // name).
                            browseWorkspaceDelegate.value = onlyWorkspace.id to project.name
                        } else {
                            // This branch is reached only when the catalog lists no workspace for
                            // this project.
                            model.selectProject(project.id)
                        }
                    },
                    onLongPress = { rect ->
                        menuAnchorDelegate.value = rect
                        menuProjectIdDelegate.value = project.id
                    },
                )
            }
        }
    }
}
