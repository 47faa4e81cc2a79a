/*
 * Two bottom sheets for a conversation timeline, both drawn inside DraggableSheet and both driven
 * by state flows on CompanionModel. The handoff sheet collects model.handoff and moves the user
 * through three steps: pick an engine from state.catalog, pick one of its account instances, then
 * preview and confirm. Each step calls a model method, and the sheet redraws from the state the
 * model emits next. The side-chat sheet reads this conversation's entry from model.sideChats and
 * keeps the draft text locally; sending, aborting and clearing all go through the model, keyed by
 * conversationId. ChoiceRow and PrimaryButton are the shared card-styled pieces that both sheets
 * use.
 */
package dev.qualatia.companion.app.ui.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.TimelineItem
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.instancesForAgent

/**
 * Clips, backgrounds and borders all use this one shape, so a row's outline follows its clipped
 * corners exactly.
 */
private val CardShape = RoundedCornerShape(12.dp)

/** Engine handoff: pick a target engine and account instance, preview the packed
 *  prompt, then confirm. */
@Composable
fun EngineHandoffSheet(
    state: UiState,
    currentAgentId: String,
    model: CompanionModel,
    onDismiss: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    // Every branch below reads this snapshot; button clicks only call the model, and their effect
    // returns through this flow.
    val h by model.handoff.collectAsState()
    val c = state.connection

    // closeHandoff runs before the caller's onDismiss both here and on the Done button, so the
    // model is told on every way out of the sheet.
    DraggableSheet(
        title = "切换引擎",
        onDismiss = { model.closeHandoff(); onDismiss() },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Once done is set, only the result text and the Done button show, and the picker,
            // preview and action buttons are gone.
            if (h.done) {
                Text("已切换到 ${agentDisplayName(h.targetEngine, "")}。下一轮将由新引擎接手，并带上交接上下文。",
                    color = colors.textPrimary, fontSize = 14.sp)
                PrimaryButton("完成", enabled = true, onClick = { model.closeHandoff(); onDismiss() },
                    modifier = Modifier.fillMaxWidth())
            } else {
                // Target engine list — other usable engines, plus the current one
                // when it has more than one account instance.
                Text("目标引擎", color = colors.textTertiary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                val catalog = state.catalog
                // A null catalog is treated as still loading rather than as having no engines.
                if (catalog == null) {
                    Text("正在读取引擎列表…", color = colors.textTertiary, fontSize = 13.sp)
                } else {
                    // With && binding tighter than ||, this reads (usable and not current) or
                    // (usable and current with more than one instance). For example, with current
                    // "a" having 2 instances, usable "b" and unusable "c", the targets are a and
                    // b. The current-engine match ignores case.
                    val targets = catalog.agents.filter {
                        it.usable && !it.id.equals(currentAgentId, ignoreCase = true) ||
                            it.usable && it.id.equals(currentAgentId, ignoreCase = true) &&
                            instancesForAgent(h.instances, it.id).size > 1
                    }
                    // Only a notice is added here; the forEach below simply draws nothing for an
                    // empty list.
                    if (targets.isEmpty()) {
                        Text("没有其他可用引擎。请先在电脑端安装并登录其他智能体。",
                            color = colors.textTertiary, fontSize = 13.sp)
                    }
                    // A click preselects an instance: the one flagged isDefault, else the sole
                    // instance if there is exactly one, else null (singleOrNull gives null for
                    // zero or two or more). So two non-default instances leave the instance unset
                    // until the user picks one below.
                    targets.forEach { a ->
                        ChoiceRow(selected = a.id == h.targetEngine, enabled = !h.busy,
                            onClick = {
                                val ins = instancesForAgent(h.instances, a.id)
                                val def = ins.firstOrNull { it.isDefault }?.instanceId ?: ins.singleOrNull()?.instanceId
                                model.selectHandoffTarget(a.id, def)
                            }) {
                            // agentTitleContent returns a composable that is invoked at once, with
                            // the enclosing Column scope passed in.
                            agentTitleContent(a, colors, this@Column, currentAgentId = currentAgentId)()
                        }
                    }
                }

                // Target account instance — shown once the engine is picked.
                if (h.targetEngine.isNotBlank()) {
                    Text("账号实例", color = colors.textTertiary, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold)
                    // The list is filtered by the chosen engine id and is computed even while
                    // loading or after an error.
                    val targetInstances = instancesForAgent(h.instances, h.targetEngine)
                    // Only one status line shows, but the instance rows below are still drawn for
                    // whatever targetInstances holds, in every one of these cases.
                    if (h.loadingInstances) {
                        Text("正在读取账号实例…", color = colors.textTertiary, fontSize = 13.sp)
                    } else if (h.instancesError != null) {
                        Text("无法读取账号实例（${h.instancesError}），将使用默认账号。",
                            color = colors.textTertiary, fontSize = 13.sp)
                    } else if (targetInstances.isEmpty()) {
                        // No discoverable extra instances: default account only.
                        Text("该引擎没有额外账号实例，使用默认账号。",
                            color = colors.textTertiary, fontSize = 13.sp)
                    }
                    // Picking an instance sends the already chosen engine back unchanged, so only
                    // the instance changes.
                    targetInstances.forEach { inst ->
                        ChoiceRow(selected = inst.instanceId == h.targetInstanceId,
                            enabled = !h.busy,
                            onClick = { model.selectHandoffTarget(h.targetEngine, inst.instanceId) }) {
                            providerTitleContent(inst, colors, this@Column)()
                        }
                    }
                }

                // The card appears only after the model has produced a preview; counts and token
                // figures are shown as given.
                h.preview?.let { p ->
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(CardShape).background(colors.card).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("交接预览", color = colors.textTertiary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text("打包 ${p.packedCount} 条消息，省略 ${p.omittedCount} 条",
                            color = colors.textPrimary, fontSize = 13.sp)
                        Text("约 ${p.totalTokens} / ${p.tokenBudget} tokens", color = colors.textPrimary, fontSize = 13.sp)
                        if (p.promptText.isNotBlank()) {
                            // Long prompts are cut to 600 characters, and the ellipsis is added
                            // only when something was dropped. A 750-character prompt shows 600
                            // characters plus "…", while one of exactly 600 characters shows no
                            // ellipsis.
                            Text(
                                p.promptText.take(600) + if (p.promptText.length > 600) "…" else "",
                                color = colors.textTertiary, fontSize = 12.sp,
                            )
                        }
                    }
                }
                h.error?.let { Text(it, color = colors.danger, fontSize = 13.sp) }
                // On a read-only connection, preview still works, but Confirm stays disabled
                // through allowsWrites below.
                if (!c.allowsWrites) {
                    Text("当前为只读连接，无法执行切换。", color = colors.textTertiary, fontSize = 13.sp)
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // One busy flag serves both actions, so the label tells them apart by whether
                    // a preview exists. Busy with no preview means a preview is running; busy with
                    // a preview means a confirm is running.
                    PrimaryButton(
                        if (h.busy && h.preview == null) "预览中…" else "预览",
                        enabled = h.targetEngine.isNotBlank() && !h.busy,
                        onClick = { model.previewHandoff() },
                        modifier = Modifier.weight(1f),
                    )
                    // Confirm needs a preview, no pending request and a connection that allows
                    // writes.
                    PrimaryButton(
                        if (h.busy && h.preview != null) "切换中…" else "确认切换",
                        enabled = h.preview != null && !h.busy && c.allowsWrites,
                        onClick = { model.confirmHandoff() },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * A selected row gets a 1.2 dp border in the primary text colour, and an unselected one a 0.6 dp
 * stroke border. When disabled, only the click is switched off and the content looks the same.
 */
@Composable
private fun ChoiceRow(
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val colors = QualatiaTheme.colors
    val sel = selected; val stroke = if (sel) colors.textPrimary else colors.stroke
    Row(
        modifier = Modifier.fillMaxWidth().clip(CardShape).background(colors.card)
            .border((if (sel) 1.2f else 0.6f).dp, stroke, CardShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/**
 * A disabled button swaps the accent fill for the card colour and dims its text. The caller's
 * modifier comes first in the chain, so a weight set by the caller applies before the clip and
 * padding.
 */
@Composable
private fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = QualatiaTheme.colors
    Box(
        modifier = modifier.clip(CardShape)
            .background(if (enabled) colors.accent else colors.card)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (enabled) colors.onAccent else colors.textTertiary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

/** Side chat: a small read-only Q&A about the current session; replies arrive in one piece. */
@Composable
fun SideChatSheet(
    conversationId: String,
    items: List<TimelineItem>,
    model: CompanionModel,
    onDismiss: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    // Entries are keyed by conversationId; a missing entry reads as no messages and not sending.
    val sideChats by model.sideChats.collectAsState()
    val chat = sideChats[conversationId]; val messages = chat?.messages ?: emptyList(); val sending = chat?.sending ?: false
    // The draft lives only in this composition, not in the model, so it is lost when the sheet
    // leaves the screen.
    var input by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    // This is keyed on message count and sending, so it scrolls to the bottom when a message
    // arrives or when the thinking line appears or disappears.
    LaunchedEffect(messages.size, sending) { scroll.animateScrollTo(scroll.maxValue) }

    DraggableSheet(title = "旁路对话", onDismiss = onDismiss) {
            // The outer column does not scroll; only the message list scrolls, and it is held
            // between 120 and 380 dp tall.
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("只读问答，不会写入当前会话，也不会打断正在进行的回合。结果在完成后一次性返回（手机端不显示流式输出）。",
                    color = colors.textTertiary, fontSize = 12.sp)

                Column(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 380.dp).verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    messages.forEach { m ->
                        val isUser = m.role == "user"
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Error messages get the danger colour at 14% alpha as their
                            // background and full danger colour for the text.
                            Column(
                                modifier = Modifier.clip(CardShape)
                                    .background(if (m.isError) colors.danger.copy(alpha = 0.14f) else colors.card)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(m.content, color = if (m.isError) colors.danger else colors.textPrimary, fontSize = 14.sp)
                                // Each tool call is shown as "name · status", plus " — " and the
                                // first 80 characters of the summary when the summary is not
                                // blank.
                                m.toolCalls.forEach { t ->
                                    Text(t.name + " · " + t.status + if (t.summary.isNotBlank()) " — ${t.summary.take(80)}" else "",
                                        color = colors.textTertiary, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                    if (sending) Text("思考中…（最长 3 分钟）", color = colors.textTertiary, fontSize = 13.sp)
                }

                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(
                        modifier = Modifier.weight(1f).clip(CardShape).background(colors.card)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The hint is drawn underneath the text field in the same Box and shows
                        // only while the draft is empty.
                        if (input.isEmpty()) Text("问点别的…", color = colors.textTertiary, fontSize = 14.sp)
                        // Editing is locked while a reply is pending, so the draft cannot change
                        // mid-request.
                        BasicTextField(
                            value = input, onValueChange = { input = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sending,
                            textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                            cursorBrush = SolidColor(colors.textPrimary),
                        )
                    }
                    // While a reply is pending, Send is replaced by an always-enabled abort button
                    // for this conversation.
                    if (sending) {
                        PrimaryButton("中止", enabled = true, onClick = { model.abortSideChat(conversationId) })
                    } else {
                        // The timeline items go along with the text, and the draft is cleared
                        // right away, before any reply. Input made only of whitespace keeps the
                        // button disabled.
                        PrimaryButton("发送", enabled = input.isNotBlank(),
                            onClick = { model.sendSideChat(conversationId, input, items); input = "" })
                    }
                }
                // Clearing is offered only when there are messages and no reply is pending.
                if (messages.isNotEmpty() && !sending) {
                    Text("清空对话", color = colors.textTertiary, fontSize = 12.sp,
                        modifier = Modifier.clickable { model.clearSideChat(conversationId) })
                }
                Spacer(Modifier.size(4.dp))
            }
        }
}
