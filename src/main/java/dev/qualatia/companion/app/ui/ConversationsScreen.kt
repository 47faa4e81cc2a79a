package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

/**
 * The Conversations tab of the shell: the conversation board of [ConversationList], with the
 * host notices under its top bar and the QR scanner beside its connection pill.
 */
@Composable
fun ConversationsScreen(
    state: UiState,
    model: CompanionModel,
    notices: @Composable () -> Unit = {},
    onScanQr: () -> Unit = {},
) {
    ConversationList(state, model, notices, onScanQr)
}
