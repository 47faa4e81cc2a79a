/*
 * Draws an attention toast card and routes each button to a caller callback. The composable keeps
 * only the draft reply and a dismiss timer; the toast, busy flag and error all come from the
 * caller. The reply is remembered per toast id, so each new toast starts blank. The answer buttons
 * depend on the kind: allow-once and reject for permissions, one button per option of the first
 * question for questions, and none for other kinds.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AddComment
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.PendingQuestion
import dev.qualatia.companion.PermissionAllowScope
import dev.qualatia.companion.QuestionChoice
import dev.qualatia.companion.QuestionForm
import dev.qualatia.companion.app.monitor.AttentionToastKind
import dev.qualatia.companion.app.monitor.CompanionAttentionToast
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import kotlinx.coroutines.delay

/**
 * The attention toast, in the app and on the system overlay: what happened in which conversation,
 * the answer buttons of a permission prompt or question, and a quick reply. A tap opens the
 * conversation; the close button or an upward swipe dismisses it, and it dismisses itself after
 * its kind's duration unless an answer is running or a reply is being typed. Nothing is drawn
 * without a toast.
 */
@Composable
fun CompanionToastOverlay(
    toast: CompanionAttentionToast?,
    isBusy: Boolean,
    actionError: String?,
    onDismiss: () -> Unit,
    onOpenConversation: (String) -> Unit,
    onRespondPermission: (conversationId: String, permissionId: String, optionId: String) -> Unit,
    onRespondQuestion: (conversationId: String, question: PendingQuestion, choice: QuestionChoice?, text: String?) -> Unit,
    onSendQuickReply: (toast: CompanionAttentionToast, reply: String) -> Unit,
) {
    // Returns before any remember call. When the toast clears, the draft reply leaves composition.
    if (toast == null) return
    val colors = QualatiaTheme.colors
    var reply by remember(toast.id) { mutableStateOf("") }
    // Keyed on reply.isEmpty() rather than reply, so typing more characters does not restart the
    // countdown, but clearing the field does. For example, a kind with 4 seconds waits 4000 ms
    // after the toast becomes idle with an empty reply.
    LaunchedEffect(toast.id, isBusy, reply.isEmpty()) {
        if (!isBusy && reply.isEmpty()) {
            // If a key changes during the wait, this coroutine is cancelled and never calls
            // onDismiss.
            delay((toast.kind.durationSeconds * 1000).toLong())
            onDismiss()
        }
    }
    // Completed and Created are matched as objects. The other three are matched by type because
    // they carry data: a prompt, a question or a message.
    val (icon, tint) = when (toast.kind) {
        is AttentionToastKind.Permission -> Icons.Rounded.Shield to colors.hold
        is AttentionToastKind.Question -> Icons.AutoMirrored.Rounded.HelpOutline to colors.accent
        is AttentionToastKind.Failed -> Icons.Rounded.ErrorOutline to colors.danger
        AttentionToastKind.Completed -> Icons.Rounded.CheckCircle to colors.pass
        AttentionToastKind.Created -> Icons.Rounded.AddComment to colors.accent
    }
    val shape = RoundedCornerShape(20.dp)
    // Modifier order: the outer padding leaves room for the shadow, and clip comes before
    // background and border so both take the rounded shape. The drag detector restarts per toast
    // id. A tap anywhere on the card not taken by a button opens the conversation.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .shadow(14.dp, shape, ambientColor = Color.Black.copy(alpha = 0.16f))
            .clip(shape)
            .background(colors.card)
            .border(0.75.dp, tint.copy(alpha = 0.4f), shape)
            .pointerInput(toast.id) { detectToastDismissDrag(onDismiss) }
            .clickable { onOpenConversation(toast.conversationId) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A blank project name takes no space.
                if (toast.projectName.isNotBlank()) {
                    Text(toast.projectName, color = colors.textTertiary, fontSize = 11.5.sp, maxLines = 1)
                }
                Text(
                    toast.title,
                    color = colors.textPrimary,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A Failed kind's message replaces the subtitle. If that message is blank, no
                // detail line shows at all.
                val detail = (toast.kind as? AttentionToastKind.Failed)?.message ?: toast.subtitle
                if (detail.isNotBlank()) {
                    Text(detail, color = colors.textSecondary, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
            // The close icon has its own clickable, so a tap on it dismisses without opening the
            // conversation.
            Icon(
                Icons.Rounded.Close,
                contentDescription = "关闭",
                modifier = Modifier.size(18.dp).clickable(onClick = onDismiss),
                tint = colors.textTertiary,
            )
        }

        // While busy, a spinner replaces the answer buttons, so they cannot be pressed again until
        // the caller clears isBusy.
        if (isBusy) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = tint, strokeWidth = 2.dp)
                Text("正在提交…", color = colors.textSecondary, fontSize = 13.sp)
            }
        } else {
            when (val kind = toast.kind) {
                is AttentionToastKind.Permission -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shown only if the prompt resolves a once-scoped allow option. The label
                    // comes from the scope, not from the option.
                    kind.prompt.resolveAllowOption(PermissionAllowScope.Once)?.let { option ->
                        ToastActionButton(PermissionAllowScope.Once.label, colors.accent) {
                            onRespondPermission(toast.conversationId, kind.prompt.id, option.id)
                        }
                    }
                    // A reject option with a blank label gets a default label.
                    kind.prompt.rejectOption?.let { option ->
                        ToastActionButton(option.label.ifBlank { "拒绝" }, colors.danger) {
                            onRespondPermission(toast.conversationId, kind.prompt.id, option.id)
                        }
                    }
                }
                is AttentionToastKind.Question -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the first question gets buttons. If it has no options, none show, and
                    // the quick reply is left as the way to answer.
                    QuestionForm.questions(kind.question).firstOrNull()?.options.orEmpty().forEach { choice ->
                        ToastActionButton(choice.label, colors.accent) {
                            onRespondQuestion(toast.conversationId, kind.question, choice, null)
                        }
                    }
                }
                else -> Unit
            }
        }

        // Shown under the buttons for as long as the caller passes an error.
        actionError?.let { Text(it, color = colors.danger, fontSize = 12.5.sp) }

        // Quick reply: answers a question with the text, or allows a permission and sends the
        // text as a new message (CompanionModel.sendToastQuickReply).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(colors.segmentedTrack)
                .padding(start = 14.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // Placeholder drawn beneath the field while it is empty; both share the Box.
                if (reply.isEmpty()) Text("快速回复…", color = colors.textTertiary, fontSize = 13.5.sp)
                // Disabled while busy, so the text cannot change during a submission. singleLine
                // keeps the pill one line tall.
                BasicTextField(
                    value = reply,
                    onValueChange = { reply = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = 13.5.sp),
                    cursorBrush = SolidColor(colors.accent),
                    singleLine = true,
                    enabled = !isBusy,
                )
            }
            // Sends only non-blank text while idle. The reply is not cleared here, and a non-empty
            // reply keeps the dismiss timer stopped.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .clickable(enabled = reply.isNotBlank() && !isBusy) { onSendQuickReply(toast, reply) },
                contentAlignment = Alignment.Center,
            ) {
                // Grey while the text is blank, matching the disabled click.
                Icon(
                    Icons.AutoMirrored.Rounded.Send,
                    contentDescription = "发送",
                    modifier = Modifier.size(17.dp),
                    tint = if (reply.isNotBlank()) colors.accent else colors.textTertiary,
                )
            }
        }
    }
}

/**
 * A pill-shaped text button: the label and its 14% fill share one tint, and the click area is
 * clipped to the pill.
 */
@Composable
private fun ToastActionButton(label: String, tint: Color, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.14f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = tint,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
