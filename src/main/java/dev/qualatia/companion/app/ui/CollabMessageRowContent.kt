package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composer
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabSpaceMessage

/**
 * Forwards two messages, the isMine and isPending flags, the avatar config and nine callbacks to
 * CollaborationScreen$lambda$64. Several actions share a type, so reordering fields or arguments
 * would silently swap handlers without a compile error.
 */
class CollaborationScreenLambda64(
    private val message: CollabSpaceMessage,
    private val other: CollabSpaceMessage,
    private val map: Map<*, *>,
    private val isMine: Boolean,
    private val isPending: Boolean,
    private val text: String,
    private val config: CollabBotAvatarConfig,
    private val list: List<*>,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: (Any?) -> Unit,
    private val action5: () -> Unit,
    private val action6: () -> Unit,
    private val action7: () -> Unit,
    private val action8: () -> Unit,
    private val action9: (Any?) -> Unit,
    private val flags: Int,
    private val moreFlags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        `CollaborationScreen$lambda$64`(
            message,
            other,
            map,
            isMine,
            isPending,
            text,
            config,
            list,
            action1,
            action2,
            action3,
            action4,
            action5,
            action6,
            action7,
            action8,
            action9,
            flags,
            moreFlags,
            composer,
            changed
        )
    }
}
