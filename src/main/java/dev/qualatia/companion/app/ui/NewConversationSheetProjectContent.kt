/*
 * Renders the project part of a new-conversation sheet. A header row toggles a project list, and
 * once a project id is set, a section lets the user either pick an existing workspace or enter a
 * new workspace name and branch. All selection state lives in MutableState holders passed in by
 * the caller, so this class reads and writes them directly and recomposition follows their
 * changes. Picking a project writes projectId, workspaceId and newBranch from the catalog and
 * collapses the list. The header label and the workspace list come from the constructor values
 * project and projectWorkspaces, not from projectId, so they track the selection only as far as
 * the caller passes matching values.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallSplit
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace
import dev.qualatia.companion.SessionCatalog
import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class NewConversationSheetProjectContent(
  private val projects: List<CatalogProject>,
  private val colors: CompanionColors,
  private val projectWorkspaces: List<CatalogWorkspace>,
  private val projectOpen: MutableState<Boolean>,
  private val project: CatalogProject?,
  private val catalog: SessionCatalog?,
  private val projectId: MutableState<String>,
  private val workspaceId: MutableState<String>,
  private val newBranch: MutableState<String>,
  private val modeNew: MutableState<Boolean>,
  private val newName: MutableState<String>,
) {
  // Content of the project card; the column scope is not used directly.
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Tapping anywhere on the header flips projectOpen, which shows or hides the project list
    // below it.
    Row(
      Modifier.fillMaxWidth()
        .clickable { projectOpen.value = !projectOpen.value }
        .padding(horizontal = 14.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Icon(
        Icons.Rounded.Folder,
        null,
        Modifier.size(18.dp),
        tint = colors.textPrimary,
      )
      // The label falls back from name to path when the name is blank, and to a fixed placeholder
      // when no project is given; for example, a blank name with path "/src/app" shows "/src/app".
      Text(
        project?.name?.ifBlank { project.path } ?: "选择项目",
        Modifier.weight(1f),
        color = colors.textPrimary,
        fontSize = 15.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Icon(
        Icons.Rounded.ChevronRight,
        null,
        Modifier.size(18.dp),
        tint = colors.textTertiary,
      )
    }
    if (projectOpen.value) {
      for (item in projects) {
        // Each row counts as selected by comparing its id with projectId, not with the project
        // constructor value.
        SelectItem(
          item.name.ifBlank { item.path },
          item.id == projectId.value,
          item.path.takeIf { it.isNotBlank() && it != item.name },
          {
            projectId.value = item.id
            // Preselect the project's first workspace and its branch.
            workspaceId.value = catalog?.workspaces.orEmpty().firstOrNull { it.projectId == item.id }?.id ?: ""
            // This repeats the same first-match search, so the branch comes from the same
            // workspace as the id above, or is empty when none matches.
            newBranch.value = catalog?.workspaces.orEmpty().firstOrNull { it.projectId == item.id }?.branch ?: ""
            projectOpen.value = false
          },
        )
      }
      // The empty-state text only appears while the list is open.
      if (projects.isEmpty()) {
        Text("没有项目", Modifier.padding(14.dp), color = colors.textTertiary, fontSize = 13.sp)
      }
    }
    // A blank projectId, including the empty string, hides the whole workspace section.
    if (projectId.value.isNotBlank()) {
      Box(
        Modifier.fillMaxWidth().height(0.5.dp).background(colors.hairline),
      )
      Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // The two pills are mutually exclusive: both read modeNew, and each sets it to one fixed
        // value.
        ModePill(
          "现有工作区",
          !modeNew.value,
          Modifier.weight(1f),
          { modeNew.value = false },
        )
        ModePill(
          "新工作区",
          modeNew.value,
          Modifier.weight(1f),
          { modeNew.value = true },
        )
      }
      if (modeNew.value) {
        TextField(newName.value, { newName.value = it }, "工作区名称")
        // This field edits the same newBranch state that project selection prefills, so it starts
        // with the first workspace's branch.
        TextField(newBranch.value, { newBranch.value = it }, "分支，例如 main")
      } else if (projectWorkspaces.isEmpty()) {
        Text("这个项目还没有工作区", Modifier.padding(14.dp), color = colors.textTertiary, fontSize = 13.sp)
      } else {
        for (workspace in projectWorkspaces) {
          Row(
            Modifier.fillMaxWidth()
              .clickable { workspaceId.value = workspace.id }
              .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            Icon(
              Icons.Rounded.CallSplit,
              null,
              Modifier.size(18.dp),
              tint = colors.textPrimary,
            )
            Column(Modifier.weight(1f)) {
              // The workspace name falls back to the id when it is blank.
              Text(
                workspace.name.ifBlank { workspace.id },
                color = colors.textPrimary,
                fontSize = 15.sp,
              )
              if (workspace.branch.isNotBlank()) {
                Text(
                  workspace.branch,
                  color = colors.textTertiary,
                  fontSize = 12.sp,
                )
              }
            }
            // If workspaceId matches none of projectWorkspaces, for example an empty id, no row
            // shows the check mark.
            if (workspace.id == workspaceId.value) {
              Icon(
                Icons.Rounded.Check,
                null,
                Modifier.size(18.dp),
                tint = colors.accent,
              )
            }
          }
        }
      }
    }
  }
}
