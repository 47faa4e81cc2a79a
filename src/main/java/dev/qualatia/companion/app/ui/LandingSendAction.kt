package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.app.CompanionModel

private class NewThreadScreenSyntheticLambda15(
    private val text: String,
    private val model: CompanionModel,
    private val text1: String,
    private val option: SessionConfigOption,
    private val text2: String,
    private val option1: SessionConfigOption,
    private val state: MutableState<String?>,
    private val state1: MutableState<String?>,
) : Function1<String, Unit> {

    /**
     * Passes the captured values and then the single argument p1 to newThreadScreenAction11,
     * keeping this fixed order.
     */
    override fun invoke(p1: String): Unit = newThreadScreenAction11(
        text,
        model,
        text1,
        option,
        text2,
        option1,
        state,
        state1,
        p1,
    )
}

/**
 * The landing's send: a new conversation in the workspace with the agent, titled by the first 36
 * characters of the prompt, which is sent in full, with the picked mode, model and effort (the
 * effort option's own value while none is picked).
 */
private fun newThreadScreenAction11(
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
