package dev.qualatia.companion.app.ui

/**
 * Private to this file; equality and copy cover all three string fields.
 */
private data class PlanAgentDescriptor(val id: String, val title: String, val sourceNote: String)
