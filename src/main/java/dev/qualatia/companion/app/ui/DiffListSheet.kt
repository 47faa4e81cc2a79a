/*
 * Shows file changes in a draggable sheet. DiffListSheet builds a list of FileDiff either from the
 * focused item's own hunks or from the model's workspace diffs, which it asks the model to load,
 * then draws a summary line and one FileDiffCard per file. Each card keeps its own expanded flag.
 * A diff that needs content fetches the whole file, and FileDiff.additions turns it into
 * added-line hunks. DiffHunksView draws hunks as numbered, tinted code lines and is internal, so
 * other code in the module can call it.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.DiffHunk
import dev.qualatia.companion.DiffLine
import dev.qualatia.companion.FileChangeItem
import dev.qualatia.companion.FileDiff
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import dev.qualatia.companion.app.ui.timeline.DraggableSheet

/**
 * The code changes of a workspace (for a conversation when [conversationId] is set): one card per
 * file with its status and line counts, opening to its hunks. With [focus] only that file shows,
 * from the diff text it carries or else picked out of the workspace's diffs.
 */
@Composable
fun DiffListSheet(
    workspaceId: String,
    conversationId: String,
    model: CompanionModel,
    onDismiss: () -> Unit,
    focus: FileChangeItem? = null,
) {
    val colors = QualatiaTheme.colors
    val state by model.state.collectAsState()
    // When the focused item carries hunks, the sheet never loads workspace diffs and shows only
    // that file, passing "M" as its status.
    val ownPatch = focus?.hunks
    // Keyed on workspace and conversation only, so the load runs again when either changes but not
    // when focus alone changes.
    LaunchedEffect(workspaceId, conversationId) {
        if (ownPatch == null) model.loadWorkspaceDiffs(workspaceId, conversationId)
    }
    // Recomputed when the loaded diffs or the focus change. Matching example: a focus path
    // "/home/u/repo/src/A.kt" matches a diff path "src/A.kt" through endsWith("/src/A.kt"). If
    // nothing matches, ifEmpty turns the filtered list into null and every diff is shown.
    val diffs = remember(state.workspaceDiffs, focus) {
        if (focus != null && ownPatch != null) {
            listOf(FileDiff.fromEntry(focus.path, "M", ownPatch))
        } else {
            val all = state.workspaceDiffs.map { FileDiff.fromEntry(it.path, it.status, it.diff) }
            // A tool's path may be absolute or relative to the workspace, so either end may match.
            focus?.let { f -> all.filter { it.path == f.path || f.path.endsWith("/${it.path}") || it.path.endsWith("/${f.path}") } }
                ?.ifEmpty { null } ?: all
        }
    }
    DraggableSheet(title = focus?.name ?: "代码变更", onDismiss = onDismiss) {
        when {
            // The loading text appears only while diffs are loading and the sheet has no patch of
            // its own, so a focused patch shows at once.
            ownPatch == null && state.diffsLoading -> Text("正在读取变更…", color = colors.textTertiary, fontSize = 13.sp)
            diffs.isEmpty() -> Text("没有代码变更", color = colors.textTertiary, fontSize = 13.sp)
            else -> {
                // The summary sums over all files shown. For example, two files with +3/−1 and
                // +5/−0 read "2 个文件  +8  −1".
                Text(
                    "${diffs.size} 个文件  +${diffs.sumOf { it.additions }}  −${diffs.sumOf { it.deletions }}",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A lone file opens already expanded. With several files, each starts
                    // collapsed.
                    diffs.forEach { diff -> FileDiffCard(diff, workspaceId, model, initiallyExpanded = diffs.size == 1) }
                }
            }
        }
    }
}

/**
 * Expansion, fetched content and the failure flag are remembered per diff.path, so a card given a
 * different path starts over from its initial state.
 */
@Composable
private fun FileDiffCard(diff: FileDiff, workspaceId: String, model: CompanionModel, initiallyExpanded: Boolean) {
    val colors = QualatiaTheme.colors
    var expanded by remember(diff.path) { mutableStateOf(initiallyExpanded) }
    // A diff with no hunks (a new untracked file) is shown as the whole file added.
    var contentHunks by remember(diff.path) { mutableStateOf<List<DiffHunk>?>(null) }
    var contentFailed by remember(diff.path) { mutableStateOf(false) }
    // The effect is composed only while this condition holds. Setting contentHunks or
    // contentFailed takes it out of composition. Tapping the failure text clears contentFailed,
    // which makes the condition true again and starts a fresh fetch.
    if (expanded && diff.needsContent && contentHunks == null && !contentFailed) {
        LaunchedEffect(diff.path) {
            // If the fetch succeeds but the file or its content is null, the empty string is
            // passed to FileDiff.additions.
            model.fetchWorkspaceFile(workspaceId, diff.path) { result ->
                if (result.isFailure) contentFailed = true
                else contentHunks = FileDiff.additions(result.getOrNull()?.content.orEmpty())
            }
        }
    }
    // Picks a one-letter badge and a colour for each change kind. Untracked shares the Added
    // colour.
    val (badge, tint) = when (diff.change) {
        FileDiff.Change.Added -> "A" to colors.pass
        FileDiff.Change.Deleted -> "D" to colors.danger
        FileDiff.Change.Renamed -> "R" to colors.accent
        FileDiff.Change.Untracked -> "U" to colors.pass
        FileDiff.Change.Modified -> "M" to colors.hold
    }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.card)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(badge, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = plexMono)
            Text(diff.path, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 13.sp, fontFamily = plexMono, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A count of zero is left out, so a file with no deletions shows only its +count.
            if (diff.additions > 0) Text("+${diff.additions}", color = colors.pass, fontSize = 12.sp, fontFamily = plexMono)
            if (diff.deletions > 0) Text("−${diff.deletions}", color = colors.danger, fontSize = 12.sp, fontFamily = plexMono)
        }
        if (expanded) {
            when {
                diff.isBinary -> Text("二进制文件，无法显示差异", Modifier.padding(12.dp), color = colors.textTertiary, fontSize = 12.sp)
                // Shows the fetched hunks once they have arrived. Otherwise it shows a tappable
                // retry text after a failure, or a loading text while the fetch is pending.
                diff.needsContent -> contentHunks?.let { DiffHunksView(it) }
                    ?: if (contentFailed) Text("读取文件失败，点按重试", Modifier.clickable { contentFailed = false }.padding(12.dp), color = colors.danger, fontSize = 12.sp)
                    else Text("正在读取文件…", Modifier.padding(12.dp), color = colors.textTertiary, fontSize = 12.sp)
                else -> DiffHunksView(diff.hunks)
            }
            // The truncation note appears under any expanded body, including the binary message.
            if (diff.truncated) Text("差异过长，仅显示部分", Modifier.padding(12.dp), color = colors.textTertiary, fontSize = 12.sp)
        }
    }
}

/** Hunks as code lines: old and new line numbers, the sign, the text; added and removed tinted. */
@Composable
internal fun DiffHunksView(hunks: List<DiffHunk>) {
    // The whole column scrolls horizontally and lines use softWrap = false, so a long code line
    // stays on one row instead of wrapping.
    val colors = QualatiaTheme.colors
    val style = TextStyle(fontSize = 11.5.sp, fontFamily = plexMono, color = colors.textPrimary)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.codeSurface).horizontalScroll(rememberScrollState())) {
        hunks.forEach { hunk ->
            Text(hunk.header, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = style.copy(color = colors.textTertiary))
            hunk.lines.forEach { line ->
                val (sign, background) = when (line.kind) {
                    // Added and removed lines get a 14% alpha tint of the pass and danger colours.
                    // Context lines use the plain code surface.
                    DiffLine.Kind.Added -> "+" to colors.pass.copy(alpha = 0.14f)
                    DiffLine.Kind.Removed -> "−" to colors.danger.copy(alpha = 0.14f)
                    DiffLine.Kind.Context -> " " to colors.codeSurface
                }
                Row(Modifier.background(background).padding(horizontal = 8.dp)) {
                    // A null line number renders as an empty 34dp column, so the sign and text
                    // stay aligned across every row.
                    Text(line.oldNumber?.toString().orEmpty(), Modifier.width(34.dp), style = style.copy(color = colors.textTertiary))
                    Text(line.newNumber?.toString().orEmpty(), Modifier.width(34.dp), style = style.copy(color = colors.textTertiary))
                    Text("$sign ${line.text}", style = style, softWrap = false)
                }
            }
        }
    }
}
