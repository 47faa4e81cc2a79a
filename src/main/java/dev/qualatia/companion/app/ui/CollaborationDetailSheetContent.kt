/*
 * Draws the body of a detail sheet for one collaboration sidebar item, with one layout for groups
 * and another for single assistants, chosen by item.isGroup. A single class receives every state
 * holder and callback through its constructor, and its invoke extension on ColumnScope draws a
 * header, a three-segment tab bar and a scrollable body. The selected tab and the memory sub-tab
 * are MutableIntState values supplied by the caller, so tapping a segment writes the index back
 * and the next recomposition takes the matching branch. Each section is handed to a separate
 * composable or content class together with the shared state holders it needs, while the counts in
 * section titles read those holders directly.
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

import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every value that must outlive a recomposition arrives as a
 * MutableState or MutableIntState from the caller, so tab choice and typed text persist only as
 * long as the caller keeps passing the same holders.
 */
internal class CollaborationDetailSheetContent(
        private val item: CollabSidebarItem,
        private val colors: CompanionColors,
        private val onDismiss: () -> Unit,
        private val selectedTab: MutableIntState,
        private val directAssistants: List<CollabSidebarItem>,
        private val showCreateAndAddSheet: MutableState<Boolean>,
        private val liveMembers: MutableState<List<CollabSpaceMember>>,
        private val scope: CoroutineScope,
        private val model: CompanionModel,
        private val spaceId: String,
        private val workspaceId: String,
        private val onMutated: () -> Unit,
        private val leadMemberId: MutableState<String>,
        private val memberPersona: MutableState<String>,
        private val memoryView: MutableState<CollabMemoryView>,
        private val collectionItems: MutableState<List<CollabCollectionItem>>,
        private val onOpenConversation: (String) -> Unit,
        private val memberName: MutableState<String>,
        private val memberAvatar: MutableState<CollabBotAvatarConfig>,
        private val memberIsSupervisor: MutableState<Boolean>,
        private val memberWriteAccessMode: MutableState<String>,
        private val savingMember: MutableState<Boolean>,
        private val memorySubTab: MutableIntState,
        private val newMemoryText: MutableState<String>,
        private val newTopicSlug: MutableState<String>,
        private val newTopicTitle: MutableState<String>,
        private val newTopicContent: MutableState<String>,
        private val newCollectionTitle: MutableState<String>,
        private val newCollectionContent: MutableState<String>,
        private val onDeleteGroupDone: () -> Unit,
        private val groupName: MutableState<String>,
        private val groupTagColor: MutableState<String>
) {
    // Being an extension on ColumnScope, this can only be called where a ColumnScope receiver is
    // in scope, such as inside a Column's content lambda; callers invoke the instance like a
    // function.
    @Composable
    operator fun ColumnScope.invoke() {
        // The header and tab bar are measured first inside the 680 dp cap, so the scrolling body
        // below gets only the height that remains and scrolls on its own while they stay in place.
        Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 680.dp).padding(horizontal = 16.dp)
                        .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Sheet header
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // The title is chosen by item.isGroup, matching the choice of label set below;
                // weight(1f) lets it take the free width and pushes the close button to the end.
                Text(
                        if (item.isGroup) "群组设置与记忆" else "助手定制与记忆",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary,
                        modifier = Modifier.weight(1f)
                )
                // Closing is left entirely to onDismiss; nothing here resets selectedTab,
                // memorySubTab or any draft text.
                TextButton(onClick = onDismiss) { Text("✕", color = colors.textSecondary, fontSize = 13.sp) }
            }

            // The order of these labels must match the branch indices in the when below. Groups
            // use 0 for members, 1 for memory and 2 for settings; other items use 0 for
            // customization, 1 for memory and 2 for the underlying session.
            val tabLabels = if (item.isGroup) listOf("成员", "记忆与收藏", "设置") else listOf("定制", "记忆与收藏", "会话")

            // Tab bar
            Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp))
                            .background(colors.segmentedTrack).padding(3.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // Every label gets weight(1f), so the three segments split the track width
                // equally, and a segment is highlighted only when its index equals
                // selectedTab.value.
                tabLabels.forEachIndexed { idx, label ->
                    val selected = selectedTab.value == idx
                    // Modifier order matters here: the shadow comes before clip so it is not cut
                    // off, background comes after clip so the thumb fill is rounded, and clickable
                    // sits before the padding so the whole padded segment responds to taps.
                    Text(
                            text = label,
                            color = if (selected) colors.textPrimary else colors.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f)
                                    .then(
                                            if (selected) Modifier.shadow(1.5.dp, RoundedCornerShape(7.dp), ambientColor = Color.Black.copy(alpha = 0.08f))
                                            else Modifier
                                    )
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(
                                            if (selected) colors.segmentedThumb else Color.Transparent
                                    )
                                    .clickable { selectedTab.value = idx }
                                    .padding(vertical = 6.dp)
                    )
                }
            }

            // Scrollable body
            Column(
                    modifier = Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Only 0, 1 and 2 have branches; if selectedTab holds any other value, the body
                // renders nothing while the tab bar shows no segment as selected.
                when (selectedTab.value) {
                    0 -> {
                        // The first tab shows member management for groups and customization for
                        // single assistants, so the same index leads to different content.
                        if (item.isGroup) {
                            // The content class is constructed and immediately invoked with the
                            // trailing (); it receives the member list, lead member, persona,
                            // memory and collection holders, along with onMutated.
                            CollabSectionCard("添加成员") { CollabDirectAssistantsContent(directAssistants, showCreateAndAddSheet, liveMembers, scope, model, spaceId, workspaceId, item, onMutated, leadMemberId, memberPersona, memoryView, collectionItems, colors)() }
                            // The count is read from liveMembers at composition time, so with
                            // three members the title reads "群内助手 (3)" and updates whenever that
                            // holder is given a new list.
                            CollabSectionCard("群内助手 (${liveMembers.value.size})") {
                                GroupAssistantsContent(liveMembers, colors, leadMemberId, scope, model, item, onOpenConversation, spaceId, onMutated, workspaceId, memberPersona, memoryView, collectionItems)
                            }
                        } else {
                            // Assistant customization
                            CollabSectionCard("基本信息与形象") { BasicInfoContent(memberName, memberAvatar, colors, memberIsSupervisor, memberWriteAccessMode) }
                            // The persona section gets the same name, avatar, supervisor and
                            // write-access holders that BasicInfoContent gets just above, plus
                            // savingMember.
                            CollabSectionCard("人设提示词 (Persona Prompt)") { CollaborationDetailSheetSection(item, scope, model, onMutated, memberPersona, savingMember, memberName, memberAvatar, memberIsSupervisor, memberWriteAccessMode)() }
                        }
                    }

                    // The memory tab is the same for groups and single assistants; only the title
                    // and content of the other two tabs depend on item.isGroup.
                    1 -> {
                        // Memory & collections sub-tab selector
                        Row(
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                        .background(colors.segmentedTrack).padding(2.dp),
                                verticalAlignment = Alignment.Top
                        ) {
                            // This segmented control follows the same modifier pattern as the main
                            // tab bar, with a smaller corner radius, padding and font, and writes
                            // its index into memorySubTab instead.
                            listOf("记忆", "主题", "收藏").forEachIndexed { idx, label ->
                                val sel = memorySubTab.value == idx
                                Text(
                                        text = label,
                                        color = if (sel) colors.textPrimary else colors.textSecondary,
                                        fontSize = 12.sp,
                                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.weight(1f)
                                                .then(
                                                        if (sel) Modifier.shadow(1.5.dp, RoundedCornerShape(6.dp), ambientColor = Color.Black.copy(alpha = 0.08f))
                                                        else Modifier
                                                )
                                                .clip(RoundedCornerShape(6.dp))
                                                .background(
                                                        if (sel) colors.segmentedThumb else Color.Transparent
                                                )
                                                .clickable { memorySubTab.value = idx }
                                                .padding(vertical = 5.dp)
                                )
                            }
                        }

                        // memorySubTab is separate from selectedTab, so leaving the memory tab and
                        // coming back returns to the same sub-tab; as above, a value outside 0..2
                        // leaves nothing below the selector.
                        when (memorySubTab.value) {
                            // Facts sub-tab: an input card followed by the stored list, whose
                            // title count comes from memoryView.value.facts.
                            0 -> {
                                CollabSectionCard("新增空间记忆") { MemoryInputRow(scope, model, spaceId, workspaceId, item, newMemoryText, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems) }
                                // With five facts in memoryView the title reads "已存记忆 (5)"; the
                                // list itself receives memoryView and collectionItems rather than
                                // a copy of the facts.
                                CollabSectionCard("已存记忆 (${memoryView.value.facts.size})") { MemoryFactsContent(colors, memoryView, scope, model, spaceId, workspaceId, item, liveMembers, leadMemberId, memberPersona, collectionItems) }
                            }

                            // Topics sub-tab: a form driven by the slug, title and content drafts,
                            // then the list counted from memoryView.value.topics.
                            1 -> {
                                CollabSectionCard("写入知识主题") { NewTopicFormContent(scope, model, spaceId, workspaceId, item, newTopicSlug, newTopicTitle, newTopicContent, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems) }
                                // Unlike the other content classes here, CollabTopicList is drawn
                                // through its Content() member rather than by invoking the
                                // instance.
                                CollabSectionCard("知识主题 (${memoryView.value.topics.size})") { CollabTopicList(colors, memoryView, scope, model, spaceId, workspaceId, item, liveMembers, leadMemberId, memberPersona, collectionItems).Content() }
                            }

                            // Collections sub-tab: title and content drafts for a new entry, then
                            // the list counted from collectionItems.value.
                            2 -> {
                                CollabSectionCard("添加收藏条目") { CollaborationAddCollectionContent(scope, model, spaceId, workspaceId, item, newCollectionTitle, newCollectionContent, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems)() }
                                CollabSectionCard("空间收藏 (${collectionItems.value.size})") { CollaborationDetailSheetCollectionItems(colors, collectionItems, scope, model, workspaceId, spaceId, item, liveMembers, leadMemberId, memberPersona, memoryView) }
                            }
                        }
                    }

                    // Both kinds of item reach this branch from their third tab label.
                    2 -> {
                        // The group branch gets onDeleteGroupDone as well as onMutated, along with
                        // the groupName and groupTagColor holders.
                        if (item.isGroup) {
                            CollabSectionCard("群组信息") { CollaborationDetailSheetGroupContent(scope, model, spaceId, onMutated, onDeleteGroupDone, groupName, colors, groupTagColor) }
                        } else {
                            // The single-assistant branch receives onOpenConversation, the same
                            // callback the group members list uses.
                            CollabSectionCard("底层对话会话") { UnderlyingSessionSectionContent(colors, item, scope, model, onOpenConversation) }
                        }
                    }
                }
            }
        }
    }
}
