/*
 * Sends the host the option chosen for a pending item, with the endpoint picked by the item's
 * kind.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.PendingItem
import dev.qualatia.companion.PendingKind

internal suspend fun CompanionModel.answerPendingItem(
    item: PendingItem,
    origin: HostOrigin,
    token: String,
    optionId: String,
) {
    // Only Permission items go to respondPermission, and every other kind falls to respondQuestion
    // with the same arguments.
    when (item.kind) {
        PendingKind.Permission -> api.respondPermission(
            origin,
            token,
            item.conversationId,
            item.id,
            optionId,
        )
        else -> api.respondQuestion(
            origin,
            token,
            item.conversationId,
            item.id,
            optionId,
        )
    }
}
