/*
 * Renders a three-field form for creating a memory topic and, on submit, launches a coroutine that
 * writes it through writeMemoryTopic. The slug, title and content values live in caller-owned
 * MutableState objects, so edits and the clear-on-submit show up wherever those states are read.
 * The remaining state holders are not touched here and are passed unchanged to writeMemoryTopic. A
 * topic can be submitted only when the trimmed slug and trimmed content are both non-empty, and
 * the button's enabled flag uses that same test.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.launch

@androidx.compose.runtime.Composable
/**
 * "New topic" form: slug, optional title (falls back to the slug) and
 * content. Submitting clears the fields and hands the trimmed values to
 * [submitNewTopic].
 */
internal fun NewTopicFormContent(
    scope: kotlinx.coroutines.CoroutineScope,
    model: CompanionModel,
    spaceId: String,
    workspaceId: String,
    item: CollabSidebarItem,
    newTopicSlugState: androidx.compose.runtime.MutableState<String>,
    newTopicTitleState: androidx.compose.runtime.MutableState<String>,
    newTopicContentState: androidx.compose.runtime.MutableState<String>,
    liveMembers: androidx.compose.runtime.MutableState<List<CollabSpaceMember>>,
    leadMemberId: androidx.compose.runtime.MutableState<String>,
    memberPersona: androidx.compose.runtime.MutableState<String>,
    memoryView: androidx.compose.runtime.MutableState<CollabMemoryView>,
    collectionItems: androidx.compose.runtime.MutableState<List<CollabCollectionItem>>,
) {
    // Delegating to the caller's states means assignments here update the shared state and
    // recompose its readers.
    var newTopicSlug by newTopicSlugState
    var newTopicTitle by newTopicTitleState
    var newTopicContent by newTopicContentState
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The slug is stored untrimmed; it is trimmed only in the click handler and in the enabled
        // check.
        androidx.compose.material3.OutlinedTextField(
            value = newTopicSlug,
            onValueChange = { newTopicSlug = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Slug") },
            singleLine = true,
        )
        androidx.compose.material3.OutlinedTextField(
            value = newTopicTitle,
            onValueChange = { newTopicTitle = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Title (optional)") },
            singleLine = true,
        )
        // Content is multi-line and shows at least two lines.
        androidx.compose.material3.OutlinedTextField(
            value = newTopicContent,
            onValueChange = { newTopicContent = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Content") },
            minLines = 2,
        )
        // Example: slug "  notes ", title "   ", content "x" gives slug "notes" and content "x",
        // and the blank title falls back to "notes".
        androidx.compose.material3.Button(
            onClick = {
                val slug = newTopicSlug.trim()
                val content = newTopicContent.trim()
                if (slug.isNotEmpty() && content.isNotEmpty()) {
                    val title = newTopicTitle.trim().ifEmpty { slug }
                    // The fields are cleared before the write is launched, so the form empties at
                    // once, and this code puts nothing back if the write fails.
                    newTopicSlug = ""
                    newTopicTitle = ""
                    newTopicContent = ""
                    // slug, title and content are locals captured before clearing, so emptying the
                    // states above does not change what is written.
                    scope.launch {
                        writeMemoryTopic(
                            model, spaceId, slug, title, content, scope, workspaceId, item,
                            liveMembers, leadMemberId, memberPersona, memoryView, collectionItems,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = newTopicSlug.trim().isNotEmpty() && newTopicContent.trim().isNotEmpty(),
            content = { Text("Create topic") },
        )
    }
}
