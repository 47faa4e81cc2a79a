/*
 * Browses a workspace's files in a draggable sheet using three pieces of state: the current folder
 * path, the listing fetched for it, and an opened file. Changing path reloads the listing through
 * the model. Opening a file fetches its text, and while a file is set it replaces the listing. The
 * back row either clears the file or trims path by one segment, and the empty path is the root.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.WorkspaceFile
import dev.qualatia.companion.WorkspaceTree
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import dev.qualatia.companion.app.ui.timeline.DraggableSheet

/**
 * Browses a workspace's files: folders first, a tap opens a folder or shows a file's text; back
 * goes up one level (or from a file back to its folder).
 */
@Composable
fun FileBrowserSheet(
    workspaceId: String,
    workspaceLabel: String,
    model: CompanionModel,
    onDismiss: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    // path, tree and file are keyed on workspaceId, so switching workspace returns to the root
    // with no listing and no open file.
    var path by remember(workspaceId) { mutableStateOf("") }
    var tree by remember(workspaceId) { mutableStateOf<WorkspaceTree?>(null) }
    var file by remember(workspaceId) { mutableStateOf<WorkspaceFile?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs whenever path changes, including the first composition at the root "".
    LaunchedEffect(workspaceId, path) {
        loading = true
        // path is read again inside the callback, so a reply for a folder the user has already
        // left is dropped and cannot overwrite the newer listing.
        val requested = path
        model.fetchWorkspaceTree(workspaceId, requested) { result ->
            if (requested != path) return@fetchWorkspaceTree
            loading = false
            // On success the error is cleared. On failure the previous tree stays, and a fixed
            // text stands in when the exception has no message.
            result.onSuccess { tree = it; error = null }
                .onFailure { error = it.message ?: "无法读取目录" }
        }
    }
    // The listing stays in tree underneath an opened file, so going back only needs to clear file
    // and no refetch is required.
    val openFile: (String) -> Unit = { filePath ->
        loading = true
        model.fetchWorkspaceFile(workspaceId, filePath) { result ->
            loading = false
            result.onSuccess { file = it; error = null }
                .onFailure { error = it.message ?: "无法读取文件" }
        }
    }
    // The state value is copied into a local so the checks below can smart-cast it as non-null.
    val shown = file
    // The title is the file's last path segment (for example "src/app/Main.kt" becomes "Main.kt"),
    // or the workspace label when no file is open.
    DraggableSheet(title = shown?.path?.substringAfterLast('/') ?: workspaceLabel, onDismiss = onDismiss) {
        // The back row is hidden only at the root with no file open.
        val atRoot = shown == null && path.isBlank()
        if (!atRoot) {
            // Going up: "src/app/" trims to "src/app" and then becomes "src". A path with no
            // slash, such as "src", becomes "" (the root).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { if (shown != null) file = null else path = path.trimEnd('/').substringBeforeLast('/', "") }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回上一级", Modifier.size(18.dp), colors.textSecondary)
                Text(shown?.path ?: path, color = colors.textSecondary, fontSize = 13.sp, fontFamily = plexMono, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        error?.let { Text(it, color = colors.danger, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp)) }
        // The loading text shows above whatever content is already there and does not replace it.
        if (loading) Text("正在读取…", color = colors.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        if (shown != null) {
            when {
                // Binary is checked before content, so a binary file never reaches the code view.
                shown.binary -> Text("二进制文件（${shown.size} 字节），无法预览", color = colors.textTertiary, fontSize = 13.sp)
                shown.content == null -> Text("文件没有内容", color = colors.textTertiary, fontSize = 13.sp)
                else -> CodeBlockView(code = shown.content, title = shown.path, maxHeight = 520.dp)
            }
            if (shown.truncated) Text("文件过大，只显示开头部分", color = colors.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        } else {
            // Folders sort first because false orders before true for !directory. Within each
            // group, names compare case-insensitively.
            val entries = tree?.entries.orEmpty().sortedWith(compareBy({ !it.directory }, { it.name.lowercase() }))
            // The empty-folder text appears only after a load finishes without error, so it never
            // flashes during a fetch.
            if (!loading && error == null && entries.isEmpty()) {
                Text("空目录", color = colors.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.card)) {
                entries.forEach { entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { if (entry.directory) path = entry.path else openFile(entry.path) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (entry.directory) Icons.Rounded.Folder else Icons.Rounded.InsertDriveFile,
                            null,
                            Modifier.size(18.dp),
                            if (entry.directory) colors.accent else colors.textSecondary,
                        )
                        Text(entry.name, color = colors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Appears when the listing reports that it was cut short.
            if (tree?.truncated == true) Text("目录项过多，只显示一部分", color = colors.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
