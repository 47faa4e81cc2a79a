package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.app.CompanionModel

private class LandingSendAction(
    private val workspaceId: String,
    private val model: CompanionModel,
    private val agentId: String,
    private val modelOption: SessionConfigOption,
    private val modelValue: String,
    private val effortOption: SessionConfigOption,
    private val modeId: MutableState<String?>,
    private val effort: MutableState<String?>,
) : Function1<String, Unit> {

    /**
     * Passes the captured values and then the single argument text to sendFromLanding,
     * keeping this fixed order.
     */
    override fun invoke(text: String): Unit = sendFromLanding(
        workspaceId,
        model,
        agentId,
        modelOption,
        modelValue,
        effortOption,
        modeId,
        effort,
        text,
    )
}

/**
 * The landing's send: a new conversation in the workspace with the agent, titled by the first 36
 * characters of the prompt, which is sent in full, with the picked mode, model and effort (the
 * effort option's own value while none is picked).
 */
private fun sendFromLanding(
    workspaceId: String,
    model: CompanionModel,
    agentId: String,
    modelOption: SessionConfigOption,
    modelValue: String,
    effortOption: SessionConfigOption,
    modeId: MutableState<String?>,
    effort: MutableState<String?>,
    text: String,
) {
    model.createConversation(
        workspaceId,
        agentId,
        text.take(36),
        text,
        modeId.value,
        mapOf(
            modelOption.key to modelValue,
            effortOption.key to (effort.value ?: effortOption.value),
        ),
    )
}
