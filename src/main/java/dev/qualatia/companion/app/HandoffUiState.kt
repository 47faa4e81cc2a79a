package dev.qualatia.companion.app

import dev.qualatia.companion.EngineHandoffPreview
import dev.qualatia.companion.ProviderInstanceItem

/** State for the engine-handoff flow. */
data class HandoffUiState(
    val open: Boolean = false,
    /** The conversation being handed off. */
    val conversationId: String = "",
    /** Engine/instance targets available for the handoff. */
    val instances: List<ProviderInstanceItem> = emptyList(),
    val loadingInstances: Boolean = false,
    val instancesError: String? = null,
    val targetEngine: String = "",
    val targetInstanceId: String? = null,
    val preview: EngineHandoffPreview? = null,
    val busy: Boolean = false,
    val error: String? = null,
    /** The handoff has completed. */
    val done: Boolean = false,
)
