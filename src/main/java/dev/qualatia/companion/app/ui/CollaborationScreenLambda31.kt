package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one click handler needs and forwards it to CollaborationScreen$lambda$31 on
 * each invoke. Arguments are positional, so the field order must match that function's parameters
 * exactly.
 */
class CollaborationScreenLambda31(
    private val onAction: () -> Unit,
    private val state: MutableState<*>?,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val spaceId: String,
    private val spaceName: String,
    private val item: CollabSidebarItem,
    private val state1: MutableState<*>?,
    private val state2: MutableState<*>?,
    private val state3: MutableState<*>?,
    private val state4: MutableState<*>?,
    private val state5: MutableState<*>?,
) : Function0<Unit> {
    override fun invoke() {
        `CollaborationScreen$lambda$31`(
            onAction,
            state,
            scope,
            model,
            spaceId,
            spaceName,
            item,
            state1,
            state2,
            state3,
            state4,
            state5
        )
    }
}
