package dev.qualatia.companion.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

/**
 * The activity's content: the shell (CompanionApp) with the activity's own CompanionModel, the
 * same instance MainActivity holds through `by viewModels()`.
 */
@Composable
fun AppContent(activity: ComponentActivity, ui: UiState) {
    val model: CompanionModel = viewModel(viewModelStoreOwner = activity)
    CompanionApp(ui, model)
}
