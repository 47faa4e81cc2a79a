/*
 * Preview of a file change; the old text may be null, and the path doubles as the id.
 */
package dev.qualatia.companion

data class PermissionDiffPreview(val path: String, val oldText: String?, val newText: String) {
    val id: String get() = path
}
