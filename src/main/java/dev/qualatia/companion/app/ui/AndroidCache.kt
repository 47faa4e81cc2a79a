package dev.qualatia.companion.app.ui

import android.content.Context
import java.io.File
import java.util.Locale

/** Bytes held in the app's cache directories (internal and external). */
internal fun computeAndroidCacheBytes(context: Context): Long =
    listOfNotNull(context.cacheDir, context.externalCacheDir).sumOf { dir -> dir.walkBottomUp().filter(File::isFile).sumOf { it.length() } }

/** Deletes everything inside the app's cache directories, keeping the directories themselves. */
internal fun clearAndroidCache(context: Context) {
    listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
}

/** A byte count as B, KB or MB with one decimal, e.g. 1536 gives "1.5 KB". */
internal fun formatCacheSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
}
