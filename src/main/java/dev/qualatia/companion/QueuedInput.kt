package dev.qualatia.companion

/** An input waiting for the running turn to end. */
data class QueuedInput(val id: String, val text: String, val status: String, val revision: Long, val sortKey: Long)
