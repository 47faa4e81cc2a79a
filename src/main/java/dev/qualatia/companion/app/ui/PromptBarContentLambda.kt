/*
 * Packs every argument of a prompt-bar call into one object that Compose code can invoke as a
 * plain function of a Composer and an Int. Each invoke calls promptBarBody with the stored values,
 * unchanged, followed by the Composer and Int it was given, so repeated invocations replay the
 * same inputs.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.app.data.ModelPreferencesStore

/**
 * All properties are read-only and set once, so calling the body with new values means building a
 * new instance; flags and the four numbered flags fields are stored as given and never interpreted
 * here.
 */
internal class PromptBarContentLambda(
    val draft: String,
    val placeholder: String,
    val maxLines: Int,
    val onDraftChange: (String) -> Unit,
    val agentId: String,
    val agent: CatalogAgent?,
    val models: List<String>,
    val enabled: Boolean,
    val attachments: List<AttachedMediaChip>,
    val modelId: String,
    val options: List<SessionConfigOption>,
    val store: ModelPreferencesStore,
    val isRecording: Boolean,
    val isBusy: Boolean,
    val canSend: Boolean,
    val error: String?,
    val onAgentSelected: (String) -> Unit,
    val onSend: () -> Unit,
    val trailing: (@Composable RowScope.() -> Unit)?,
    val onModelSelected: (String) -> Unit,
    val onPermission: (String, Boolean) -> Unit,
    val onMic: () -> Unit,
    val onAttach: () -> Unit,
    val onStop: () -> Unit,
    val flags: Int,
    val modifier: Modifier,
    val flags1: Int,
    val flags2: Int,
    val flags3: Int,
    val flags4: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The Int parameter changed is separate from the captured flags field; both are
     * forwarded.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Arguments are passed by position, so this order must match promptBarBody's parameter
        // list exactly.
        promptBarBody(
            draft,
            placeholder,
            maxLines,
            onDraftChange,
            agentId,
            agent,
            models,
            enabled,
            attachments,
            modelId,
            options,
            store,
            isRecording,
            isBusy,
            canSend,
            error,
            onAgentSelected,
            onSend,
            trailing,
            onModelSelected,
            onPermission,
            onMic,
            onAttach,
            onStop,
            flags,
            modifier,
            flags1,
            flags2,
            flags3,
            flags4,
            composer,
            changed,
        )
    }
}
