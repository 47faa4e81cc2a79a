/*
 * State of one side chat. Each default instance draws a new random id and starts with no messages
 * and not sending.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.SideChatMessage
import java.util.UUID

data class SideChatUiState(
    val sideChatId: String = UUID.randomUUID().toString(),
    val messages: List<SideChatMessage> = emptyList(),
    val sending: Boolean = false,
)
