/*
 * Builds the form for creating an assistant: a name, an avatar, a supervisor switch, an optional
 * role template, an executing agent from the catalog, and a persona prompt. The caller owns every
 * input as a MutableState, so this code only reads those values and writes user edits back into
 * them. When the user taps the create button, the code sets the creating flag and then hands the
 * live state holders to createAssistantSheetSubmit inside the given coroutine scope. The title and
 * submission target depend on whether targetSpaceId is null.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The form values persist across recompositions because the caller passes them in as MutableState
 * holders. This class keeps no state of its own.
 */
class CreateAssistantSheetContent(
  private val targetSpaceId: String?,
  private val colors: CompanionColors,
  private val state: UiState,
  private val scope: CoroutineScope,
  private val model: CompanionModel,
  private val workspaceId: String?,
  private val onCreated: () -> Unit,
  private val name: MutableState<String>,
  private val avatarConfig: MutableState<CollabBotAvatarConfig>,
  private val isSupervisor: MutableState<Boolean>,
  private val roles: MutableState<List<SubagentRoleItem>>,
  private val selectedRoleId: MutableState<String>,
  private val personaPrompt: MutableState<String>,
  private val agentId: MutableState<String>,
  private val creating: MutableState<Boolean>,
) {
  /**
   * This is an operator extension on ColumnScope, so a caller already inside a column invokes the
   * instance directly, for example as content() inside a sheet's content lambda.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    // The 660dp height cap gives verticalScroll a bounded viewport, so taller content scrolls
    // instead of pushing the sheet past that height.
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .heightIn(max = 660.dp)
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp)
          .padding(bottom = 28.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // A null targetSpaceId selects the plain title, and any space id selects the in-group title.
      Text(
        text = if (targetSpaceId == null) "新建助手" else "新建群内助手",
        color = colors.textPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
      )

      OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("名称") },
        singleLine = true,
      )

      MemberBotAvatarPicker(
        config = avatarConfig.value,
        onConfigChange = { avatarConfig.value = it },
      )

      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "设为主管（置顶）",
          modifier = Modifier.weight(1f),
          color = colors.textPrimary,
          fontSize = 14.sp,
        )
        Switch(
          checked = isSupervisor.value,
          onCheckedChange = { isSupervisor.value = it },
        )
      }

      // The whole template section, including its heading, is hidden when no roles were supplied.
      if (roles.value.isNotEmpty()) {
        Text(
          text = "角色模板（可选）",
          color = colors.textSecondary,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
        )
        val roleScroll = rememberScrollState()
        Row(
          modifier = Modifier.horizontalScroll(roleScroll),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // An empty selectedRoleId means no template is chosen, so this first chip shows as
          // active and tapping it clears the selection.
          val allActive = selectedRoleId.value == ""
          Surface(
            onClick = { selectedRoleId.value = "" },
            shape = RoundedCornerShape(50),
            color =
              if (allActive) Color(0xFF2563EB)
              else colors.bgElevated,
          ) {
            Row(
              modifier =
                Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
              Text(
                text = "全部",
                color =
                  if (allActive) Color.White else colors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
              )
            }
          }
          roles.value.forEach { role ->
            val active = selectedRoleId.value == role.id
            Surface(
              // Picking a template also fills an empty name and persona prompt.
              onClick = {
                selectedRoleId.value = role.id
                if (name.value.trim().isEmpty()) {
                  // This fill only happens when the trimmed name is empty, so a typed name is kept
                  // while a name of only spaces is replaced by the role's name.
                  name.value = role.name
                }
                val tpl = role.summary
                if (personaPrompt.value.trim().isEmpty() && tpl.isNotBlank()) {
                  // The summary fills the prompt only when the prompt is blank and the summary has
                  // text. Tapping the first chip later does not undo either fill.
                  personaPrompt.value = tpl
                }
              },
              shape = RoundedCornerShape(50),
              color =
                if (active) Color(0xFF2563EB)
                else colors.bgElevated,
            ) {
              Row(
                modifier =
                  Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                Text(
                  text = "${roleEmoji(role.id)} ${role.name}",
                  color =
                    if (active) Color.White else colors.textPrimary,
                  fontSize = 12.sp,
                  fontWeight = FontWeight.Medium,
                )
              }
            }
          }
        }
      }

      // When the catalog is null or has no agents, the section is hidden and agentId keeps
      // whatever value the caller set.
      val catalogAgents = state.catalog?.agents ?: emptyList()
      if (catalogAgents.isNotEmpty()) {
        Text(
          text = "执行 Agent",
          color = colors.textSecondary,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
        )
        val agentScroll = rememberScrollState()
        Row(
          modifier = Modifier.horizontalScroll(agentScroll),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          catalogAgents.forEach { agent ->
            val active = agentId.value == agent.id
            // The active agent chip gets a 14% tint of the accent color and a 1dp accent border,
            // while the others get a 0.5dp border in the stroke color.
            Surface(
              onClick = { agentId.value = agent.id },
              shape = RoundedCornerShape(50),
              color =
                if (active) Color(0xFF2563EB).copy(alpha = 0.14f)
                else colors.bgElevated,
              border =
                BorderStroke(
                  width = if (active) 1.dp else 0.5f.dp,
                  color =
                    if (active) Color(0xFF2563EB)
                    else colors.stroke,
                ),
            ) {
              Row(
                modifier =
                  Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                // Blank parts are dropped before joining, so an avatar "A" and name "Alpha" give
                // "A Alpha", but a blank avatar gives just "Alpha" with no leading space.
                Text(
                  text =
                    listOf(agentAvatar(agent.id), agentDisplayName(agent.id, agent.displayName))
                      .filter { it.isNotBlank() }
                      .joinToString(" "),
                  color =
                    if (active) Color(0xFF2563EB)
                    else colors.textPrimary,
                  fontSize = 12.sp,
                  fontWeight = FontWeight.Medium,
                )
              }
            }
          }
        }
      }

      OutlinedTextField(
        value = personaPrompt.value,
        onValueChange = { personaPrompt.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("人设提示词") },
        singleLine = false,
        minLines = 3,
      )

      // This check drives only the enabled look. The click handler repeats it because a second tap
      // can land before recomposition disables the button.
      val canCreate = name.value.trim().isNotEmpty() && !creating.value
      // The creating flag is set synchronously, before the coroutine launches, so a quick second
      // tap returns early rather than starting a second submission.
      Button(
        onClick = {
          val n = name.value.trim()
          if (n.isEmpty() || creating.value) return@Button
          creating.value = true
          scope.launch {
            // The submit call receives the trimmed name and the workspace id with null turned into
            // an empty string. The remaining inputs go in as state holders rather than copied
            // values, so the submit function works on the live form state, including the creating
            // flag.
            createAssistantSheetSubmit(
              onCreated = onCreated,
              model = model,
              targetSpaceId = targetSpaceId,
              trimmed = n,
              workspaceId = workspaceId.orEmpty(),
              agentId = agentId,
              selectedRoleId = selectedRoleId,
              personaPrompt = personaPrompt,
              avatarConfig = avatarConfig,
              isSupervisor = isSupervisor,
              creating = creating,
            )
          }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canCreate,
      ) {
        // The label receives the creating state, so its content can follow whether a submission is
        // in progress.
        CreateAssistantSheetButtonLabel(creating)
      }
    }
  }

}

/** The mark of a role template: one per built-in role, a puzzle piece for configured roles. */
internal fun roleEmoji(roleId: String): String = when (roleId) {
    "architect" -> "🏗️"
    "fullstack" -> "🛠️"
    "reviewer" -> "🔍"
    "debugger" -> "🐞"
    else -> "🧩"
}

/** The short mark of an agent in the agent chips: the initial of its display name. */
internal fun agentAvatar(agentId: String): String = agentDisplayName(agentId).take(1).uppercase()
