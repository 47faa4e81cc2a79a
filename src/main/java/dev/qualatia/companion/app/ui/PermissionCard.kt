/*
 * Renders a pending permission request and returns the user's answer only through callbacks. The
 * card shows the request's content, a reject button and an allow control split into a once button
 * and a scope menu. Both allow paths pass the choice to submitAllow or the scope menu together
 * with the confirmation setting, the high-risk flag and the pendingHighRiskChoice state. Whenever
 * that state holds a choice, an AlertDialog asks again before respond is called. The pending
 * choice and the menu flag are remembered per prompt id. previewHunks turns a proposed edit into
 * one hunk for DiffHunksView.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.DiffHunk
import dev.qualatia.companion.DiffLine
import dev.qualatia.companion.PermissionAllowScope
import dev.qualatia.companion.PermissionCategory
import dev.qualatia.companion.PermissionDiffPreview
import dev.qualatia.companion.PermissionOption
import dev.qualatia.companion.PermissionPrompt
import dev.qualatia.companion.app.ui.theme.LocalConfirmHighRiskApproval
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

/** Terminal commands count as high risk: with confirmation on, allowing one asks again first. */
internal val PermissionPrompt.isHighRisk: Boolean
    get() = category == PermissionCategory.Terminal

/**
 * The card for a pending permission request: what the agent wants (command, text, diffs, paths),
 * reject, allow once, and the scope menu (once / session / always). [respond] answers with the
 * option the prompt offers for the chosen scope; [onReject] with the reject option, or null when
 * the prompt has none.
 */
@Composable
fun PermissionCard(
    prompt: PermissionPrompt,
    enabled: Boolean,
    respond: (PermissionOption, PermissionAllowScope) -> Unit,
    onReject: (PermissionOption?) -> Unit,
) {
    val colors = QualatiaTheme.colors
    // The confirmation setting comes from a composition local, so it follows whatever the
    // surrounding tree provides rather than a parameter.
    val confirmHighRisk = LocalConfirmHighRiskApproval.current
    // Keyed on prompt.id: when the card is reused for a different prompt, an open menu closes and
    // a pending confirmation is dropped instead of carrying over.
    val scopeMenuExpanded = remember(prompt.id) { mutableStateOf(false) }
    val pendingHighRiskChoice: MutableState<Pair<PermissionOption, PermissionAllowScope>?> =
        remember(prompt.id) { mutableStateOf(null) }
    // The when is used as a value with no else, so a new PermissionCategory will not compile until
    // it is given an icon here.
    val icon = when (prompt.category) {
        PermissionCategory.Terminal -> Icons.Rounded.Terminal
        PermissionCategory.File -> Icons.Rounded.Description
        PermissionCategory.Web -> Icons.Rounded.Language
        PermissionCategory.Tool -> Icons.Rounded.Build
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.hold.copy(alpha = 0.08f))
            .border(0.6.dp, colors.hold.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ColoredIconBadge(icon, colors.hold)
            Column(Modifier.weight(1f)) {
                Text(prompt.category.label, color = colors.textTertiary, fontSize = 11.5.sp)
                Text(prompt.displayHeading, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                prompt.displaySubtitle?.let { Text(it, color = colors.textSecondary, fontSize = 13.sp) }
            }
        }
        prompt.command?.let { CodeBlockView(code = it, languageHint = "shell", maxHeight = 200.dp) }
        prompt.textBlocks.forEach { MarkdownText(it) }
        // Each diff prints its path in monospace, then the one-hunk preview built from its old and
        // new text.
        prompt.diffs.forEach { preview ->
            Text(preview.path, color = colors.textSecondary, fontSize = 12.sp, fontFamily = plexMono)
            DiffHunksView(previewHunks(preview))
        }
        prompt.locations.forEach { Text(it, color = colors.textTertiary, fontSize = 12.sp, fontFamily = plexMono) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // rejectOption may be null; the button still shows, and the null is passed to onReject
            // as it is.
            CardButton("拒绝", filled = false, enabled = enabled, modifier = Modifier.weight(1f)) { onReject(prompt.rejectOption) }
            // One pill split in two: the once label takes the remaining width, and the chevron
            // opens the scope menu. The pill's fill and text colour follow enabled only.
            Row(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (enabled) colors.textPrimary else colors.card)) {
                Text(
                    PermissionAllowScope.Once.label,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = enabled) {
                            // A once tap resolves the prompt's option for Once and hands it to
                            // submitAllow with the confirmation inputs instead of calling respond
                            // itself.
                            submitAllow(
                                confirmHighRisk = confirmHighRisk,
                                isHighRisk = prompt.isHighRisk,
                                respond = respond,
                                pendingHighRiskChoice = pendingHighRiskChoice,
                                option = prompt.resolveAllowOption(PermissionAllowScope.Once),
                                scope = PermissionAllowScope.Once,
                            )
                        }
                        .padding(vertical = 10.dp),
                    color = if (enabled) colors.bg else colors.textTertiary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                Box {
                    Icon(
                        Icons.Rounded.ExpandMore,
                        contentDescription = "允许范围",
                        modifier = Modifier.clickable(enabled = enabled) { scopeMenuExpanded.value = true }.padding(10.dp).size(18.dp),
                        tint = if (enabled) colors.bg else colors.textTertiary,
                    )
                    // The menu content receives the same confirmation inputs and respond as the
                    // once tap, so a scope picked there goes through the same pending-choice
                    // state.
                    QualatiaDropdownMenu(
                        expanded = scopeMenuExpanded.value,
                        onDismissRequest = { scopeMenuExpanded.value = false },
                    ) { ScopeMenuContent(scopeMenuExpanded, prompt, confirmHighRisk, prompt.isHighRisk, pendingHighRiskChoice, respond)(this) }
                }
            }
        }
    }
    // The dialog exists only while a choice is pending. Dismissing or cancelling clears the choice
    // without any response being sent. The body shows the scope label and the command, or the
    // heading when the prompt has no command.
    pendingHighRiskChoice.value?.let { (option, scope) ->
        AlertDialog(
            onDismissRequest = { pendingHighRiskChoice.value = null },
            // The button classes are called directly: their invoke takes the composer itself.
            confirmButton = { ConfirmAllowButtonContent(pendingHighRiskChoice, respond, option, scope, colors)() },
            dismissButton = { CancelButtonContent(pendingHighRiskChoice, colors)() },
            title = { Text("确认高风险操作") },
            text = { Text("${scope.label}：${prompt.command ?: prompt.displayHeading}") },
        )
    }
}

/**
 * filled changes the look only while enabled; a disabled button, filled or not, uses the card
 * background and tertiary text.
 */
@Composable
internal fun CardButton(text: String, filled: Boolean, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = QualatiaTheme.colors
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (filled && enabled) colors.textPrimary else colors.card)
            .border(0.6.dp, colors.stroke, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 10.dp),
        color = when {
            !enabled -> colors.textTertiary
            filled -> colors.bg
            else -> colors.textPrimary
        },
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/** A proposed edit as one hunk: the old text's lines removed, then the new text's lines added. */
internal fun previewHunks(preview: PermissionDiffPreview): List<DiffHunk> {
    // A null or empty old text yields no removed lines, so a new file becomes additions only; an
    // empty new text likewise gives only removals. A trailing newline adds an empty last element,
    // so "a\n" counts as two lines.
    val old = preview.oldText.orEmpty().takeIf { it.isNotEmpty() }?.split("\n").orEmpty()
    val new = preview.newText.takeIf { it.isNotEmpty() }?.split("\n").orEmpty()
    // Example: old "a\nb" and new "c" give DiffLine(0, Removed, "a", 1, null), DiffLine(1,
    // Removed, "b", 2, null) and DiffLine(2, Added, "c", null, 1). The first argument runs on
    // across both halves, while each half counts its own side from 1.
    val lines = old.mapIndexed { i, text -> DiffLine(i, DiffLine.Kind.Removed, text, i + 1, null) } +
        new.mapIndexed { i, text -> DiffLine(old.size + i, DiffLine.Kind.Added, text, null, i + 1) }
    // The header counts come straight from the two list sizes, so the example above gives "@@ -1,2
    // +1,1 @@".
    return listOf(DiffHunk(0, "@@ -1,${old.size} +1,${new.size} @@", lines))
}
