/*
 * Shows a full-screen timeline for the conversation id given by an animated content transition,
 * and draws nothing when that id is null. The system back gesture and the timeline's own back
 * action share one close action. That action tells the model to close the inline conversation and
 * clears the shared opened-conversation state.
 */
package dev.qualatia.companion.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class InlineConversationContent(
    private val model: CompanionModel,
    private val c: CompanionColors,
    private val openedBotConversationId: MutableState<String?>,
    private val state: UiState,
) : @Composable (AnimatedContentScope, String?) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, conversationId: String?) {
        if (conversationId != null) {
            // Clearing openedBotConversationId after the model call keeps the shared state in step
            // with the closed conversation.
            val closeConversation: () -> Unit = {
                model.closeInlineConversation(); openedBotConversationId.value = null
            }
            BackHandler(onBack = closeConversation)
            // The box fills the whole screen with the theme's background color, so content
            // underneath stays hidden.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(c.bg)
                    .pointerInput(Unit, CollabScreenPointerInput()),
                contentAlignment = Alignment.TopStart,
            ) {
                TimelinePane(
                    state,
                    model,
                    conversationId = conversationId,
                    onBack = closeConversation,
                )
            }
        }
    }
}
