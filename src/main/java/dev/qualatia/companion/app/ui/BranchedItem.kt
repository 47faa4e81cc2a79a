/*
 * Pairs one labelled entry, keyed by an ID of any type, with its callback.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.ui.graphics.Color

data class BranchedItem<ID>(
    val id: ID,
    val label: String,
    val subtitle: String? = null,
    val badge: String? = null,
    val tint: Color? = null,
    val action: () -> Unit,
)
