/*
 * Immutable slot record holding an x, y position, a slot size and a z value.
 */
package dev.qualatia.companion.app.ui

internal data class GroupAvatarSlot(val x: Float, val y: Float, val slotSize: Float, val z: Float)
