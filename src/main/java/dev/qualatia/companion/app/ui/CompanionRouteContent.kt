/*
 * Renders the screen for one route inside a full-size box painted with the theme background,
 * matching the content signature of AnimatedContent. Settings is drawn directly, while every other
 * route is first passed through the supplied requiresServer composable.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class CompanionRouteContent(private val colors: CompanionColors, private val state: UiState, private val model: CompanionModel, private val launchScanner: () -> Unit, private val requiresServer: @Composable (@Composable () -> Unit) -> Unit, private val inNestedCollabChat: MutableState<Boolean>) : @Composable (AnimatedContentScope, Route) -> Unit {
    @Composable override fun invoke(animatedContentScope: AnimatedContentScope, route: Route) {
        Box(modifier = Modifier.fillMaxSize().background(colors.bg), contentAlignment = Alignment.TopStart) {
            // Settings keeps its section; its callbacks move to another section, return to the
            // default Settings route, or open manual pairing.
            when (route) {
                is Route.Settings -> SettingsScreen(state, model, route.section, { model.go(Route.Settings(it)) }, { model.go(Route.Settings()) }, launchScanner, { model.go(Route.ManualPair) })
                Route.Folders -> requiresServer { FoldersScreen(state, model) }
                Route.Status -> requiresServer { StatusScreen(state, model) }
                // The callback writes the flag reported by the collaboration screen into the
                // shared inNestedCollabChat state, so its owner sees it; unmatched routes fall to
                // the conversation list.
                Route.Collaboration -> requiresServer { CollaborationScreen(state, model, { inNestedCollabChat.value = it }) }
                else -> requiresServer { ConversationList(state, model) }
            }
        }
    }
}
