/*
 * Renders a panel, as a composable function object, where the user can open the create sheet or
 * pull a direct assistant into the space. The constructor captures every input, including shared
 * MutableState holders. invoke reads liveMembers during composition, so when its value changes the
 * list is rebuilt and drops anyone already present. Tapping the top surface only sets
 * showCreateAndAddSheet to true. Each remaining row takes its click handler from
 * onCollabMemberAction, which gets the same scope, model, ids and state holders.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CollabDirectAssistantsContent(
    private val directAssistants: List<CollabSidebarItem>,
    private val showCreateAndAddSheet: MutableState<Boolean>,
    private val liveMembers: MutableState<List<CollabSpaceMember>>,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val spaceId: String,
    private val workspaceId: String,
    private val item: CollabSidebarItem,
    private val onMutated: () -> Unit,
    private val leadMemberId: MutableState<String>,
    private val memberPersona: MutableState<String>,
    private val memoryView: MutableState<CollabMemoryView>,
    private val collectionItems: MutableState<List<CollabCollectionItem>>,
    private val colors: CompanionColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(
                onClick = { showCreateAndAddSheet.value = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFF2563EB).copy(alpha = 0.10f),
            ) { Text("新建群内助手", Modifier.padding(10.dp)) }
            // Builds the set of identity ids already in the space, so each filter check below is a
            // single set lookup.
            val liveIdSet = liveMembers.value.map { it.resolvedIdentityId }.toSet()
            // Keeps only assistants with a non-blank identity id that is not in the live set. For
            // example, with live ids {a, b} and assistant ids a, c and null, only c remains.
            val directPickable = directAssistants.filter {
                val ai = it.member?.resolvedIdentityId
                !ai.isNullOrBlank() && ai !in liveIdSet
            }
            directPickable.forEach { target ->
                val member = target.member ?: return@forEach
                // The click handler is built again on each recomposition and holds that
                // composition's values.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(onClick = onCollabMemberAction(scope, member, model, target, onMutated, spaceId, workspaceId, item, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems))
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MemberBotAvatarView(member.botAvatar, 28.dp)
                    Text("拉入 ${target.displayName}", Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp)
                    Icon(Icons.Outlined.Add, contentDescription = null, tint = colors.accent, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
