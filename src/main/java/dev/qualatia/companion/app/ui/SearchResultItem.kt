/*
 * Holds one search result: an id of any type, an icon, a title, an optional subtitle and badge
 * styling, and an action to run.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class SearchResultItem<ID>(
    val id: ID,
    val icon: ImageVector,
    val title: String,
    val subtitle: String? = null,
    val badge: String? = null,
    val badgeColor: Color? = null,
    val action: () -> Unit,
)
