/*
 * Sorts attention toasts into five kinds. Two of them carry a permission prompt or a pending
 * question, and one carries a failure message.
 */
package dev.qualatia.companion.app.monitor

import dev.qualatia.companion.PendingQuestion
import dev.qualatia.companion.PermissionPrompt

sealed class AttentionToastKind {
    data object Created : AttentionToastKind()
    data object Completed : AttentionToastKind()
    data class Permission(val prompt: PermissionPrompt) : AttentionToastKind()
    data class Question(val question: PendingQuestion) : AttentionToastKind()
    data class Failed(val message: String) : AttentionToastKind()

    /**
     * Permission and Question kinds give 7 seconds and the other three kinds give 4. The when has
     * no else branch, so it must name every subclass.
     */
    val durationSeconds: Float
        get() = when (this) {
            is Permission, is Question -> 7.0f
            is Created, is Completed, is Failed -> 4.0f
        }
}
