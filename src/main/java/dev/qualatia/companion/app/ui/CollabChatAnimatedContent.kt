package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.ui.Alignment
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import kotlin.jvm.functions.Function4
import kotlinx.coroutines.CoroutineScope

/**
 * CollaborationScreen의 AnimatedContent 내용 람다.
 * 선택된 항목(item)이 있으면 화면 전체를 채우는 Box 안에 CollaborationChatView를 그리고,
 * 없으면 아무것도 그리지 않는다.
 *
 * 직접 대화 목록은 sidebarItems가 바뀔 때만 다시 걸러지고,
 * 콜백 람다들은 작업공간 id / scope / model이 바뀔 때만 새로 만들어진다.
 */
internal class CollabChatAnimatedContent(
    private val state: UiState,
    private val model: CompanionModel,
    private val activeWorkspaceId: String,
    private val scope: CoroutineScope,
    private val spacesState: MutableState<List<CollabSpaceSummary>>,
    private val sidebarItemsState: MutableState<List<CollabSidebarItem>>,
    private val activeChatItemState: MutableState<CollabSidebarItem?>,
    private val contactGroupsState: MutableState<List<CollabContactGroup>>,
    private val loadingState: MutableState<Boolean>,
    private val openedBotConversationIdState: MutableState<String?>,
) : Function4<AnimatedContentScope, CollabSidebarItem?, Composer, Int, Unit> {

    /**
     * A null item draws nothing, and the trace end still runs because it sits outside that branch.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        item: CollabSidebarItem?,
        composer: Composer,
        i: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(1025793454, i, -1,
                "dev.qualatia.companion.app.ui.CollaborationScreen.<anonymous>.<anonymous> (CollaborationScreen.kt:906)")
        }
        if (item != null) {
            val modifier = Modifier.fillMaxSize()
            // 빈 pointerInput 블록은 한 번만 만들어 기억해 둔다.
            composer.startReplaceGroup(560260363)
            // Composer.Empty means nothing is remembered yet. The block is created once, and the
            // same instance is reused on every recomposition.
            var pointerInputBlock = composer.rememberedValue()
            if (pointerInputBlock === Composer.Empty) {
                pointerInputBlock = CollabSidebarPointerInput()
                composer.updateRememberedValue(pointerInputBlock)
            }
            composer.endReplaceGroup()
            // The key is Unit, which never changes, so recomposition never restarts this pointer
            // input.
            val finalModifier = modifier.pointerInput(Unit, pointerInputBlock as CollabSidebarPointerInput)
            sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
            // The Box aligns its content to TopStart and does not pass minimum constraints to its
            // children.
            // A plain Box does the measuring and the node: its policy and node setters are internal to
            // Compose. It is drawn with this composer below.
            val box: @Composable () -> Unit = { Box(finalModifier, Alignment.TopStart, false) {
            sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
            val boxScope: BoxScope = this
            // 그룹이 아닌 항목만 — sidebarItems가 바뀔 때만 다시 거른다.
            val sidebarItems = sidebarItemsState.value
            composer.startReplaceGroup(-1964052538)
            // The list is refiltered on the first pass or when sidebarItems changes. For example,
            // [group A, user B] gives [user B], and an empty list gives an empty list.
            val itemsChanged = composer.changed(sidebarItems)
            var direct = composer.rememberedValue()
            if (itemsChanged || direct === Composer.Empty) {
                direct = sidebarItemsState.value.filter { !it.isGroup }
                composer.updateRememberedValue(direct)
            }
            composer.endReplaceGroup()

            // 활성 대화를 닫고 스페이스까지 새로고침
            composer.startReplaceGroup(-1964049368)
            // The callbacks below are rebuilt only when the workspace id, scope or model changes.
            // The state holders are not keys because the lambdas read their values only when
            // called.
            val refreshChanged = composer.changed(activeWorkspaceId) or composer.changedInstance(scope) or composer.changedInstance(model)
            var onRefreshLambda = composer.rememberedValue()
            if (refreshChanged || onRefreshLambda === Composer.Empty) {
                // Clears the active chat before refreshing. It differs from onBackLambda only by
                // passing true as the last refresh argument.
                onRefreshLambda = {
                    activeChatItemState.value = null
                    refresh(activeWorkspaceId, scope, sidebarItemsState, contactGroupsState, spacesState, loadingState, model, activeChatItemState, true)
                    Unit
                }
                composer.updateRememberedValue(onRefreshLambda)
            }
            composer.endReplaceGroup()
            // 열린 봇 대화 id를 기록하고 인라인 대화를 연다
            composer.startReplaceGroup(-1964043733)
            val modelChanged = composer.changedInstance(model)
            var openInlineLambda = composer.rememberedValue()
            // Rebuilt only when the model instance changes. The conversation id is stored before
            // the model opens the conversation.
            if (modelChanged || openInlineLambda === Composer.Empty) {
                openInlineLambda = { conversationId: String ->
                    openedBotConversationIdState.value = conversationId
                    model.openInlineConversation(conversationId)
                    Unit
                }
                composer.updateRememberedValue(openInlineLambda)
            }
            composer.endReplaceGroup()
            // 활성 대화는 그대로 두고 스페이스까지 새로고침
            composer.startReplaceGroup(-1964037438)
            val botRefreshChanged = composer.changed(activeWorkspaceId) or composer.changedInstance(scope) or composer.changedInstance(model)
            var onRefreshBotConvLambda = composer.rememberedValue()
            if (botRefreshChanged || onRefreshBotConvLambda === Composer.Empty) {
                // Runs the same refresh as onRefreshLambda but leaves activeChatItemState
                // untouched, so the open chat stays selected.
                onRefreshBotConvLambda = {
                    refresh(activeWorkspaceId, scope, sidebarItemsState, contactGroupsState, spacesState, loadingState, model, activeChatItemState, true)
                    Unit
                }
                composer.updateRememberedValue(onRefreshBotConvLambda)
            }
            composer.endReplaceGroup()
            // 활성 대화를 닫고 스페이스 없이 새로고침
            composer.startReplaceGroup(-1964035031)
            val backChanged = composer.changed(activeWorkspaceId) or composer.changedInstance(scope) or composer.changedInstance(model)
            var onBackLambda = composer.rememberedValue()
            if (backChanged || onBackLambda === Composer.Empty) {
                // Clears the active chat like onRefreshLambda but passes false as the last refresh
                // argument.
                onBackLambda = {
                    activeChatItemState.value = null
                    refresh(activeWorkspaceId, scope, sidebarItemsState, contactGroupsState, spacesState, loadingState, model, activeChatItemState, false)
                    Unit
                }
                composer.updateRememberedValue(onBackLambda)
            }
            composer.endReplaceGroup()

            // The space is matched by item.targetSpaceId and is null when no loaded space has that
            // id. The flags shift i three places and keep only the bits in 896, so i = 112 gives
            // 896.
            CollaborationChatView(
                state, model, item,
                spacesState.value.firstOrNull { it.spaceId == item.targetSpaceId },
                activeWorkspaceId, direct as List<CollabSidebarItem>,
                onRefreshLambda as () -> Unit,
                openInlineLambda as (String) -> Unit,
                onRefreshBotConvLambda as () -> Unit,
                onBackLambda as () -> Unit,
            )

            // Two markers were started: Box and the Box content. The first end closes the content
            // marker inside the Box, the other closes the Box marker after it was drawn.
            sourceInformationMarkerEnd(composer)
            } }
            @Suppress("UNCHECKED_CAST")
            (box as (Composer, Int) -> Unit)(composer, ((i shl 3) and 896).toInt())
            sourceInformationMarkerEnd(composer)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
