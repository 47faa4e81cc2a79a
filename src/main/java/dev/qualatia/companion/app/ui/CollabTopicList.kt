/*
 * Draws the topics held in the shared memory view as a vertical list, one row per topic with a
 * title, an optional preview and a delete button, or a single placeholder line when there are
 * none. Every collaborator and piece of mutable state comes in through the constructor, and the
 * class only reads the memory view itself. Because Content reads memoryView.value on each
 * composition, assigning a new view to that state redraws the list. A delete tap launches a
 * coroutine in the supplied scope and hands deleteTopic the model, ids, sidebar item and all five
 * shared states.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryTopic
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CollabTopicList(
    private val colors: CompanionColors,
    private val memoryView: MutableState<CollabMemoryView>,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val spaceId: String,
    private val workspaceId: String,
    private val item: CollabSidebarItem,
    private val liveMembers: MutableState<List<CollabSpaceMember>>,
    private val leadMemberId: MutableState<String>,
    private val memberPersona: MutableState<String>,
    private val collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    @Composable
    fun Content() {
        val topics = memoryView.value.topics
        if (topics.isEmpty()) {
            Text(
                text = "暂无知识主题",
                color = colors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(14.dp),
            )
        } else {
            Column {
                topics.forEachIndexed { index, topic ->
                    if (index > 0) {
                        HorizontalDivider(thickness = 0.5.dp, color = colors.stroke)
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Weight 1f gives the text column all width the 28dp button does not use,
                        // which keeps the button at the row's right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = topic.title,
                                color = colors.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The elvis chain falls back only on null: preview null and content
                            // "abc" shows "abc", both null gives "" and skips the second Text,
                            // while an empty but non-null preview is used as is and also hides the
                            // line.
                            val preview = topic.preview ?: topic.content ?: ""
                            if (preview.isNotEmpty()) {
                                Text(
                                    text = preview,
                                    color = colors.textSecondary,
                                    fontSize = 12.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // The click lambda is remembered per row and rebuilt only when one of its
                        // keys changes; since topic is a key, a row whose position now holds a
                        // different topic gets a lambda bound to that topic.
                        IconButton(
                            onClick = remember(scope, model, spaceId, topic, workspaceId, item) {
                                {
                                    scope.launch {
                                        deleteTopic(
                                            model, spaceId, topic,
                                            scope, workspaceId, item,
                                            liveMembers,
                                            leadMemberId,
                                            memberPersona,
                                            memoryView,
                                            collectionItems,
                                        )
                                    }
                                    // The explicit Unit makes the lambda return Unit rather than
                                    // the Job produced by launch, so it fits onClick's () -> Unit
                                    // type.
                                    Unit
                                }
                            },
                            modifier = Modifier.size(28.dp),
                        ) { TopicDeleteIcon(colors) }
                    }
                }
            }
        }
    }
}
