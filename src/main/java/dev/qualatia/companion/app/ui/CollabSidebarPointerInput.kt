package dev.qualatia.companion.app.ui

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 채팅 화면 Box에 붙는 pointerInput 블록. 아무 이벤트도 처리하지 않는다.
 */
internal class CollabSidebarPointerInput : suspend (PointerInputScope) -> Unit {

    /**
     * Returns at once, so no pointer event is ever handled.
     */
    override suspend fun invoke(receiver: PointerInputScope) {
        // 빈 블록 — 바로 끝난다.
    }
}
