/*
 * Groups entries sharing one ID type under a titled heading with an icon and optional count.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class BranchedSection<ID>(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val count: Int? = null,
    val items: List<BranchedItem<ID>>,
)
