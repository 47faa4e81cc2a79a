/*
 * Holds one attached item's uri and label, with a random default id.
 */
package dev.qualatia.companion.app.ui

import java.util.UUID

internal data class AttachedMediaChip(
    val id: String = UUID.randomUUID().toString(),
    val uriString: String,
    val label: String,
)
