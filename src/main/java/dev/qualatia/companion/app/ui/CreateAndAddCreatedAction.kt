package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one click handler needs and forwards it to createAndAddCreated on
 * each invoke. Arguments are positional, so the field order must match that function's parameters
 * exactly.
 */
class CreateAndAddCreatedAction(
    private val onMutated: () -> Unit,
    private val showCreateAndAddSheet: MutableState<*>?,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val spaceId: String,
    private val workspaceId: String,
    private val item: CollabSidebarItem,
    private val liveMembers: MutableState<*>?,
    private val leadMemberId: MutableState<*>?,
    private val memberPersona: MutableState<*>?,
    private val memoryView: MutableState<*>?,
    private val collectionItems: MutableState<*>?,
) : Function0<Unit> {
    override fun invoke() {
        createAndAddCreated(
            onMutated,
            showCreateAndAddSheet,
            scope,
            model,
            spaceId,
            workspaceId,
            item,
            liveMembers,
            leadMemberId,
            memberPersona,
            memoryView,
            collectionItems
        )
    }
}
