package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The projects tab before its first catalog arrives. */
@Composable
fun FoldersLoading() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        LoadingState("正在读取项目…")
    }
}

/** The projects tab when the desktop has no imported project. */
@Composable
fun FoldersEmpty() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        EmptyState(Icons.Rounded.FolderOff, "还没有导入项目")
    }
}
