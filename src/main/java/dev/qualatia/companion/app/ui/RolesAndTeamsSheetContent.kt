/*
 * Builds the scrollable body of a roles-and-teams sheet: a title row with a close button, a
 * two-option segmented switch, and two section cards for whichever option is selected. The class
 * is itself a composable function of ColumnScope, so an instance can be passed wherever such
 * content is expected. All editable values and the role and team lists are MutableState objects
 * owned by the caller and handed down unchanged to every section. A change made by one section is
 * therefore seen by the others and by the counts in the card titles. Switching tabs also leaves
 * typed-in form values in place.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors

import kotlinx.coroutines.CoroutineScope

// Content of the roles and teams bottom sheet: header, tab switcher and the selected tab's section cards.

class RolesAndTeamsSheetContent(
  private val colors: CompanionColors,
  private val onDismiss: () -> Unit,
  private val tab: MutableIntState,
  private val scope: CoroutineScope,
  private val model: CompanionModel,
  private val workspaceId: String,
  private val onMutated: () -> Unit,
  private val roleName: MutableState<String>,
  private val roleDesc: MutableState<String>,
  private val rolePrompt: MutableState<String>,
  private val roles: MutableState<List<SubagentRoleItem>>,
  private val teams: MutableState<List<CollabTeam>>,
  private val directAssistants: List<CollabSidebarItem>,
  private val teamName: MutableState<String>,
  private val teamDesc: MutableState<String>,
  private val selectedMemberIds: MutableState<Set<String>>,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(columnScope: ColumnScope) {
                      // The height is capped at 660dp and anything taller scrolls inside that cap.
                      // The two padding modifiers come after verticalScroll, so they pad the
                      // scrolled content rather than the viewport, and the 28dp bottom gap scrolls
                      // into view at the end.
                      Column(
                        modifier =
                          Modifier.fillMaxWidth()
                            .heightIn(max = 660.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                      ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                          // weight(1f) lets the title take all the width the close button leaves,
                          // which pushes the button to the right edge.
                          Text(
                            text = "角色与团队",
                            color = colors.textPrimary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                          )
                          // The sheet never closes itself and only reports the tap through
                          // onDismiss.
                          TextButton(onClick = onDismiss) { Text("关闭") }
                        }

                        // This row is the track of the segmented switch: clip, then background,
                        // then padding gives a rounded track with a 3dp inset around the options.
                        Row(
                          modifier =
                            Modifier.fillMaxWidth()
                              .clip(RoundedCornerShape(9.dp))
                              .background(colors.segmentedTrack)
                              .padding(3.dp)
                        ) {
                          // The list position of each label is the value stored in tab. The first
                          // label maps to 0, which is the role branch below, and the second maps
                          // to 1. Any other value would also show the team branch.
                          listOf("角色模板", "团队").forEachIndexed { index, item ->
                            val selected = tab.intValue == index
                            val textColor = if (selected) colors.textPrimary else colors.textSecondary
                            // Each option gets weight(1f), so the two options split the track
                            // evenly. The selected option draws a shadow before it is clipped, so
                            // the shadow stays visible outside the 7dp corners. The clickable
                            // comes after the clip so its ripple follows the rounded shape. The
                            // padding comes last, so the 6dp vertical space is also part of the
                            // touch area.
                            Text(
                              text = item,
                              color = textColor,
                              fontSize = 13.sp,
                              fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                              textAlign = TextAlign.Center,
                              modifier =
                                Modifier.weight(1f)
                                  .then(if (selected) Modifier.shadow(1.5.dp, RoundedCornerShape(7.dp), ambientColor = Color.Black.copy(alpha = 0.08f)) else Modifier)
                                  .clip(RoundedCornerShape(7.dp))
                                  .background(if (selected) colors.segmentedThumb else Color.Transparent)
                                  .clickable { tab.intValue = index }
                                  .padding(vertical = 6.dp),
                            )
                          }
                        }

                        // Because tab is read here during composition, writing a new index from
                        // the switch recomposes this block and swaps the whole pair of cards.
                        if (tab.intValue == 0) {
                          CollabSectionCard("新建角色模板") {
                            RolesAndTeamsForm(
                              scope = scope,
                              model = model,
                              workspaceId = workspaceId,
                              onMutated = onMutated,
                              roleName = roleName,
                              roleDesc = roleDesc,
                              rolePrompt = rolePrompt,
                              roles = roles,
                              teams = teams,
                            )
                          }
                          // Reading roles.value.size in the title subscribes this card to the
                          // list, so the count updates whenever any section replaces the list.
                          CollabSectionCard("已有角色 (${roles.value.size})") {
                            ExistingRolesSection(
                              colors = colors,
                              roles = roles,
                              scope = scope,
                              model = model,
                              workspaceId = workspaceId,
                              onMutated = onMutated,
                              teams = teams,
                            )
                          }
                        } else {
                          CollabSectionCard("新建团队") {
                            // The object is constructed and then called at once with the trailing
                            // (), so a fresh instance is made each time this branch recomposes.
                            // Unlike its siblings, it also takes colors and the selected member
                            // IDs.
                            RolesAndTeamsSheetColumnContent(
                              directAssistants = directAssistants,
                              scope = scope,
                              model = model,
                              workspaceId = workspaceId,
                              onMutated = onMutated,
                              teamName = teamName,
                              teamDesc = teamDesc,
                              selectedMemberIds = selectedMemberIds,
                              colors = colors,
                              roles = roles,
                              teams = teams,
                            )()
                          }
                          // This count is read from teams.value, the same state that is passed to
                          // the role sections. It changes whenever any of them stores a new list.
                          CollabSectionCard("已有团队 (${teams.value.size})") {
                            ExistingTeamsSection(
                              colors = colors,
                              teams = teams,
                              scope = scope,
                              model = model,
                              workspaceId = workspaceId,
                              onMutated = onMutated,
                              roles = roles,
                            )
                          }
                        }
                      }
  }
}
