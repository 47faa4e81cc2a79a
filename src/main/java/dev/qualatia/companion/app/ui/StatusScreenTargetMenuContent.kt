/*
 * Builds the target selector menu: one global entry, then one entry for each catalog project. A
 * target is a string, either "global" or "project:" plus the project id. Each click closes the
 * menu and then writes the chosen target into the shared state.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Public
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CatalogProject

/** Menu content for target selector. */
@Composable
internal fun ColumnScope.StatusScreenTargetMenuContent(
  selectedTarget: MutableState<String>,
  projects: List<CatalogProject>,
  showTargetMenu: MutableState<Boolean>,
) {
  QualatiaDropdownMenuItem(
    text = "全局",
    onClick = { showTargetMenu.value = false; selectedTarget.value = "global" },
    leadingIcon = Icons.Rounded.Public,
    isSelected = selectedTarget.value == "global",
  )
  // The divider appears only when project entries follow it.
  if (projects.isNotEmpty()) QualatiaDropdownDivider()
  projects.forEach { project ->
    val target = "project:${project.id}"
    // An entry shows as selected only when its encoded target string exactly equals the current
    // value.
    QualatiaDropdownMenuItem(
      text = project.name,
      onClick = { showTargetMenu.value = false; selectedTarget.value = target },
      leadingIcon = Icons.Rounded.Folder,
      isSelected = selectedTarget.value == target,
    )
  }
}
