/*
 * Per-folder usage row; displayName uses the folder path's last segment, then the whole path, then
 * the first 8 characters of workspaceId.
 */
package dev.qualatia.companion

data class UsageFolderItem(
    val workspaceId: String,
    val folder: String? = null,
    val sessionCount: Int,
    val tokens: UsageSourcedTokens,
    val cost: Double? = null,
) {
    val displayName: String
        get() {
            folder?.takeIf { it.isNotBlank() }?.let { trimmed ->
                val last = trimmed.trimEnd('/', '\\')
                    .substringAfterLast('/')
                    .substringAfterLast('\\')
                if (last.isNotBlank()) return last
                return trimmed
            }
            return if (workspaceId.isBlank()) "默认工作区" else workspaceId.take(8)
        }
}
