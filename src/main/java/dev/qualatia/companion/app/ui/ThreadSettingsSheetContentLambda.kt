/*
 * Holds one call's worth of arguments for ThreadSettingsSheetContent so that the call can be
 * repeated later through invoke with a composer and flags.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.app.data.ModelPreferencesStore

// Runs the sheet content again with the captured arguments for the given composer.
class ThreadSettingsSheetContentLambda(
    private val title: String,
    private val agent: CatalogAgent,
    private val models: List<*>,
    private val showCustomModel: Boolean,
    private val favorites: List<*>,
    private val agentId: String,
    private val providers: List<ProviderModelGroup>,
    private val preferences: ModelPreferencesStore,
    private val dropdownContent: @Composable ColumnScope.() -> Unit,
    private val onFilterSelected: (ModelCatalogFilter) -> Unit,
    private val onModelSelected: Function2<*, *, *>,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Forwards every captured field unchanged and in constructor order, followed by the composer
     * and flags given to this call; the three changed ints keep their constructed values.
     */
    override fun invoke(composer: Composer?, flags: Int?) {
        // Several fields share a type, such as the List and Int ones, so reordering constructor
        // parameters without matching this argument list would shift values into the wrong
        // positions.
        ThreadSettingsSheetContent(
            title,
            agent,
            models,
            showCustomModel,
            favorites,
            agentId,
            providers,
            preferences,
            dropdownContent,
            onFilterSelected,
            onModelSelected,
            onDismiss,
            onConfirm,
            changed,
            changed1,
            changed2,
            composer,
            flags,
        )
    }
}
