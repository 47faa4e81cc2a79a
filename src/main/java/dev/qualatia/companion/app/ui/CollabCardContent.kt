/*
 * Draws a pending collaboration card in Compose and sends each tap to a suspend handler launched
 * on the caller's scope. The layout is chosen by card.kind: "approval" gets two decision buttons,
 * and any other kind is treated as a question with optional option pills, a text field, and send
 * and skip buttons. Each handler calls model.resolveCollabPendingCard with different arguments,
 * swallows any thrown exception with runCatching, and then forces controller.syncIncrementalTail
 * whether the resolve worked or not. Typed answers are kept in the shared questionDrafts map,
 * keyed by card id, so a draft survives recomposition and can be put back after a failed send.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabCard
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.launch

/**
 * Renders the body of a pending collaboration [card].
 *
 * Approval cards show Approve (filled) and Deny (outlined) buttons. Question
 * cards show the agent's optional suggestion pills above a free-text input
 * plus send + skip controls; tapping a suggestion answers with that option.
 */
@Composable
internal fun collabCardContent(
    card: CollabCard,
    colors: CompanionColors,
    scope: kotlinx.coroutines.CoroutineScope,
    model: CompanionModel,
    controller: CollabConversationController,
    questionDrafts: SnapshotStateMap<String, String>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Header row: tag + action line.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon and the label both compare against the exact string "approval", so every
            // other kind, including unknown ones, gets the question icon and label.
            Icon(
                imageVector = if (card.kind == "approval") Icons.Outlined.Shield else Icons.Outlined.HelpOutline,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = Color(0xFFF97316),
            )
            Text(
                text = if (card.kind == "approval") "待审批请求" else "助手提问",
                color = colors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // The elvis operator only falls back when action is null. A blank but non-null action
            // therefore becomes null through takeIf and hides the header text, even when command
            // is set.
            val action = (card.action ?: card.command)?.takeIf { it.isNotBlank() }
            if (action != null) {
                Text(
                    text = action,
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                )
            }
        }

        // Question / reason line.
        val question = (card.question ?: card.reason ?: card.action)?.takeIf { it.isNotBlank() }
        // Uses the same null-then-blank chain over question, reason and action. When question and
        // reason are both null, the action text appears here as well as in the header.
        if (question != null) {
            Text(
                text = question,
                color = colors.textPrimary,
                fontSize = 13.sp,
            )
        }

        // Uses the same exact-string test as the header, so the body layout always matches the
        // icon and label above it.
        if (card.kind == "approval") {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each tap launches a new coroutine on the passed scope. The buttons stay enabled
                // while a request runs, so repeated taps start repeated resolve calls.
                Button(
                    onClick = { scope.launch { onApprove(controller, model, card) } },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E)),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                ) { Text("批准", fontSize = 12.sp, color = Color.White) }
                OutlinedButton(
                    onClick = { scope.launch { onDeny(controller, model, card) } },
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                ) { Text("拒绝", fontSize = 12.sp, color = colors.textPrimary) }
            }
        } else {
            // question
            if (card.options.isNotEmpty()) {
                // Horizontal scrolling keeps every option on one line instead of wrapping, however
                // many the card carries.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The option text is sent unchanged as the answer, without the trimming that
                    // typed answers get.
                    card.options.forEach { option ->
                        androidx.compose.material3.Surface(
                            onClick = { scope.launch { onOption(controller, model, card, option) } },
                            shape = RoundedCornerShape(50),
                            color = Color(0xFF2563EB).copy(alpha = 0.12f),
                        ) {
                            Text(
                                text = option,
                                color = Color(0xFF2563EB),
                                fontSize = 11.sp,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A card with no entry reads as an empty string, so the field starts blank the
                // first time a card is shown.
                val draft = questionDrafts[card.id].orEmpty()
                androidx.compose.material3.OutlinedTextField(
                    value = draft,
                    onValueChange = { questionDrafts[card.id] = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("输入你的回答…", fontSize = 12.sp) },
                    singleLine = true,
                )
                // Enabled only when the draft has a non-whitespace character, and the trimmed text
                // is what gets sent. For example, "  yes " is sent as "yes".
                Button(
                    onClick = {
                        val text = draft.trim()
                        if (text.isNotEmpty()) {
                            // The draft is removed before the request starts, so the field clears
                            // at once instead of after the network round trip.
                            questionDrafts.remove(card.id)
                            scope.launch {
                                // The text is restored only when the send failed and the user has
                                // not typed a new draft in the meantime. For example, if "yes"
                                // fails and the field is still empty, "yes" returns; if "no" was
                                // typed meanwhile, "no" is kept.
                                if (!submitAnswer(controller, model, card, text) && questionDrafts[card.id].isNullOrEmpty()) {
                                    questionDrafts[card.id] = text
                                }
                            }
                        }
                    },
                    enabled = draft.isNotBlank(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) { Text("发送", fontSize = 12.sp) }
                // Skip resolves the card as declined, with no answer text, and leaves any draft in
                // questionDrafts untouched.
                TextButton(onClick = { scope.launch { onSkip(controller, model, card) } }) {
                    Text("跳过", fontSize = 12.sp, color = colors.textSecondary)
                }
            }
        }
    }
}

/** Approves the card (card.resolve); the newest messages are synced either way. */
internal suspend fun onApprove(controller: CollabConversationController, model: CompanionModel, card: CollabCard) {
    // Any exception from the resolve call is discarded, and the forced tail sync runs either way
    // so the card list reflects the server's state.
    runCatching { model.resolveCollabPendingCard(card.id, decision = "approve") }
    controller.syncIncrementalTail(force = true)
}

/** Denies the card. */
internal suspend fun onDeny(controller: CollabConversationController, model: CompanionModel, card: CollabCard) {
    // Same flow as approve; only the decision string differs.
    runCatching { model.resolveCollabPendingCard(card.id, decision = "deny") }
    controller.syncIncrementalTail(force = true)
}

/** Answers a question card with one of its options. */
internal suspend fun onOption(controller: CollabConversationController, model: CompanionModel, card: CollabCard, option: String) {
    // Sends the option as the answer. Failures are ignored, and nothing is restored because no
    // draft was involved.
    runCatching { model.resolveCollabPendingCard(card.id, answer = option) }
    controller.syncIncrementalTail(force = true)
}

/** Answers a question card with typed text; true when the answer was sent. */
internal suspend fun submitAnswer(controller: CollabConversationController, model: CompanionModel, card: CollabCard, text: String): Boolean {
    // The result is true only when the resolve call returned without throwing. The sync still runs
    // before the result is returned, so the caller's restore step happens after the refresh.
    val sent = runCatching { model.resolveCollabPendingCard(card.id, answer = text) }.isSuccess
    controller.syncIncrementalTail(force = true)
    return sent
}

/** Skips a question card (declined). */
internal suspend fun onSkip(controller: CollabConversationController, model: CompanionModel, card: CollabCard) {
    // Sets declined and passes no answer or decision. As with the other handlers, a failure here
    // goes unreported to the UI.
    runCatching { model.resolveCollabPendingCard(card.id, declined = true) }
    controller.syncIncrementalTail(force = true)
}
