/*
 * Implements the chat composer. PromptBar owns the state: the draft, attachments, the agent and
 * effort menus and dictation. From it, it derives suggestions, the model list and whether sending
 * is allowed, then hands all of this with callbacks to PromptBarBody, which draws the card. Each
 * draft edit returns through onDraftChange, where token helpers rewrite it before it is stored.
 * tokenLabels shows tokens by label while the stored draft keeps their raw text. Sending
 * materializes the token draft, appends attachment links, then clears both.
 */
package dev.qualatia.companion.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.ComposerSegment
import dev.qualatia.companion.ComposerToken
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.SessionMode
import dev.qualatia.companion.TokenDraft
import dev.qualatia.companion.TokenPrefix
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.data.ModelPreferencesStore
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.applyTextChange
import dev.qualatia.companion.configOptionCurrentLabel
import dev.qualatia.companion.deleteComposerTokenBehind
import dev.qualatia.companion.insertToken
import dev.qualatia.companion.isEffortOption
import dev.qualatia.companion.isModelOption
import dev.qualatia.companion.matchingTokens
import dev.qualatia.companion.parseComposerSegments
import dev.qualatia.companion.slashCatalog

/**
 * The composer: a draft with slash commands, @files and agent mentions, picked images, dictation,
 * the agent, model and effort menus and the thread settings sheet, and send or stop.
 *
 * [seedText] replaces the draft each time [seedVersion] changes (a suggestion chip, a queued input
 * taken back). [onDraftEmptyChange] hears whether the draft is empty. A model pick for this agent
 * and an effort pick leave through [onOptionChange]; a pick in the sheet through [onAgentChange]
 * as (agent, model key, model value).
 */
@Composable
fun PromptBar(
    draftKey: String,
    seedText: String,
    seedVersion: Int,
    onDraftEmptyChange: (Boolean) -> Unit,
    agentId: String,
    agent: CatalogAgent?,
    agents: List<CatalogAgent>,
    enabled: Boolean,
    modes: List<SessionMode>,
    currentModeId: String?,
    options: List<SessionConfigOption>,
    store: ModelPreferencesStore,
    isBusy: Boolean,
    sendEnabled: Boolean = true,
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    onAgentChange: (String, String, String) -> Unit,
    onModeChange: (String) -> Unit,
    onOptionChange: (String, String) -> Unit,
    onOpenFiles: (() -> Unit)? = null,
    onRefreshCatalog: () -> Unit = {},
    slashCommands: List<ComposerToken> = slashCatalog(agentId),
    fileTokens: List<ComposerToken> = emptyList(),
    modifier: Modifier = Modifier,
) {
    val colors = QualatiaTheme.colors
    val context = LocalContext.current
    // rememberSaveable keyed on draftKey: a change of key resets the draft to empty, and returning
    // to an earlier key does not bring its text back.
    var draft by rememberSaveable(draftKey) { mutableStateOf("") }
    // Version 0 is the untouched start, so only a later seed replaces the draft.
    LaunchedEffect(seedVersion) { if (seedVersion != 0) draft = seedText }
    // Keyed on emptiness rather than on the text, so the callback fires at first composition and
    // then only when the draft switches between empty and non-empty.
    LaunchedEffect(draft.isEmpty()) { onDraftEmptyChange(draft.isEmpty()) }
    // Unlike the draft, attachments are plain remembered state; they reset when draftKey changes
    // and are not restored after recreation.
    val attachments = remember(draftKey) { mutableStateListOf<AttachedMediaChip>() }
    // Only Agent and Effort are set here. PromptBarBody keeps its own separate openMenu for the
    // Plus and Model menus, and the two states never touch.
    var openMenu by remember { mutableStateOf<ComposerMenu?>(null) }

    // Dictation: the recognizer lives while recording and is released when the bar leaves.
    val speechRecognizer = remember { mutableStateOf<Any?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val dictationError = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so it is set up once when the bar enters composition and disposed when the
    // bar leaves.
    DisposableEffect(Unit) { PromptBarDictationDisposable(speechRecognizer, isRecording) }
    // Each start builds a fresh recognizer and listener. A device without recognition support only
    // gets an error message and never enters recording.
    val startDictation = {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            dictationError.value = "此设备不支持语音输入"
        } else {
            val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    // The listener reads the draft state when the result arrives, not when
                    // dictation began. Only the first hypothesis is used. Example: draft "fix the
                    // " and heard "login bug" give "fix the login bug"; a blank draft becomes just
                    // the heard text.
                    if (!heard.isNullOrBlank()) draft = if (draft.isBlank()) heard else "${draft.trimEnd()} $heard"
                    // A result and an error both end the session through the same helper, so each
                    // start yields at most one result.
                    promptBarStopDictation(speechRecognizer, isRecording)
                }

                override fun onError(error: Int) {
                    // The message shows the raw SpeechRecognizer error code.
                    dictationError.value = "语音识别失败（$error）"
                    promptBarStopDictation(speechRecognizer, isRecording)
                }

                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            // The error is cleared and the recording flag set before listening starts, so the
            // microphone icon switches at once.
            dictationError.value = null
            speechRecognizer.value = recognizer
            isRecording.value = true
            // Only the free-form language model extra is set; no language extra is passed.
            recognizer.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
            )
        }
    }
    // GetMultipleContents returns an empty list on cancel, so cancelling adds nothing. Each picked
    // uri becomes one chip, and picking the same image again adds a second chip.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach { uri -> attachments += AttachedMediaChip(uriString = uri.toString(), label = attachmentLabel(context, uri)) }
    }

    // Rebuilt only when the agent list changes. Each agent's id is passed positionally and as key.
    val agentTokens = remember(agents) {
        agents.map { ComposerToken(TokenPrefix.Agent, agentDisplayName(it.id, it.displayName), it.id, key = it.id) }
    }
    // Recomputed on each draft change. A null from matchingTokens means no suggestions, and at
    // most eight are kept.
    val suggestions = remember(draft, slashCommands, fileTokens, agentTokens) {
        matchingTokens(draft, slashCommands, fileTokens, agentTokens).orEmpty().take(8)
    }
    // Collected from the store's flows, so changes to favorites, hidden models or custom models
    // recompose the bar.
    val favoriteIds by store.favoriteIds.collectAsState()
    val hiddenIds by store.hiddenIds.collectAsState()
    val customModels by store.customModelsByAgent.collectAsState()
    // Only the first option accepted by isModelOption, and the first accepted by isEffortOption,
    // drive the two menus.
    val modelOption = options.firstOrNull(::isModelOption)
    val effortOption = options.firstOrNull(::isEffortOption)
    // The quick model menu leaves hidden models out (the current one stays) and lists favorites first.
    val models = modelOption?.choices.orEmpty()
        .filter { storageKeyForModel(agentId, it) !in hiddenIds || it.value == modelOption?.value }
        .sortedByDescending { storageKeyForModel(agentId, it) in favoriteIds }
        .map { it.value }
    val draftBlank = TokenDraft(draft).isBlank()
    // Sending needs both flags plus either non-blank text or at least one attachment, so an image
    // alone can be sent.
    val canSend = enabled && sendEnabled && (!draftBlank || attachments.isNotEmpty())
    val send = {
        // Picked media go out as links under the text; the draft and the picks are then cleared.
        val text = TokenDraft(draft).materialize().trim() +
            attachments.joinToString("") { "\n[${it.label}](${it.uriString})" }
        if (text.isNotBlank()) {
            // The joined message is trimmed again. An attachment-only message therefore starts at
            // its link instead of a newline: no text plus an image labelled photo.jpg sends
            // "[photo.jpg](uri)". When nothing is left, nothing is sent and the draft and chips
            // stay.
            onSend(text.trim())
            draft = ""
            attachments.clear()
        }
    }

    Column(modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The suggestion list sits above the card whenever there are matches. It is capped at 240
        // dp tall and scrolls past that.
        if (suggestions.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .border(0.6.dp, colors.stroke, RoundedCornerShape(14.dp))
                    .verticalScroll(rememberScrollState()),
            ) {
                // A picked suggestion rewrites the whole draft through insertToken; PromptBarBody
                // then sees a changed text and moves the cursor to the end.
                suggestions.forEach { token ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { draft = insertToken(TokenDraft(draft), token).text }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(token.label, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                        if (token.description.isNotBlank()) {
                            Text(token.description, color = colors.textTertiary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        // The band stays until dictationError is cleared, which happens when dictation starts
        // again.
        AnimatedVisibility(visible = dictationError.value != null) {
            PromptBarDictationErrorContent(dictationError, colors)
        }
        // The body never stores the draft itself; every edit comes back through onDraftChange. The
        // backspace test compares with the draft minus its last character, so any edit yielding
        // exactly that string takes the token-deleting path before applyTextChange runs.
        PromptBarBody(
            draft = draft,
            placeholder = if (isBusy) "补充说明，引导当前回合…" else "输入消息，/ 命令，@ 文件",
            maxLines = 6,
            // A backspace at the end takes a token right behind it whole.
            onDraftChange = { next ->
                val typed = if (next == draft.dropLast(1)) deleteComposerTokenBehind(draft) else next
                draft = applyTextChange(TokenDraft(draft), typed, slashCommands, fileTokens, agentTokens).text
            },
            agentId = agentId,
            agent = agent,
            models = models,
            enabled = enabled,
            attachments = attachments,
            modelId = modelOption?.value.orEmpty(),
            options = options,
            store = store,
            isRecording = isRecording.value,
            isBusy = isBusy,
            canSend = canSend,
            error = dictationError.value,
            onAgentSelected = {
                onRefreshCatalog()
                openMenu = ComposerMenu.Agent
            },
            onSend = send,
            trailing = {
                if (effortOption != null && effortOption.choices.size > 1) {
                    // The effort chip appears only when there is more than one choice.
                    Box {
                        ComposerChip(configOptionCurrentLabel(effortOption)) { openMenu = ComposerMenu.Effort }
                        QualatiaDropdownMenu(expanded = openMenu == ComposerMenu.Effort, onDismissRequest = { openMenu = null }) {
                            // A blank choice label falls back to its value. Picking closes the
                            // menu first, then reports the option key and the chosen value.
                            effortOption.choices.forEach { choice ->
                                QualatiaDropdownMenuItem(
                                    text = choice.label.ifBlank { choice.value },
                                    onClick = {
                                        openMenu = null
                                        onOptionChange(effortOption.key, choice.value)
                                    },
                                    selected = choice.value == effortOption.value,
                                )
                            }
                        }
                    }
                }
                if (onOpenFiles != null) {
                    // The folder button exists only when the caller passes onOpenFiles.
                    Icon(
                        Icons.Rounded.Folder,
                        contentDescription = "浏览文件",
                        modifier = Modifier.size(30.dp).clip(CircleShape).clickable(onClick = onOpenFiles).padding(6.dp),
                        tint = colors.textSecondary,
                    )
                }
            },
            onModelSelected = { value -> modelOption?.let { onOptionChange(it.key, value) } },
            onPermission = { _, granted ->
                if (granted) startDictation() else dictationError.value = "需要麦克风权限才能语音输入"
            },
            onMic = {
                if (isRecording.value) promptBarStopDictation(speechRecognizer, isRecording) else startDictation()
            },
            onAttach = { mediaPicker.launch("image/*") },
            onStop = onStop,
        )
    }

    // The thread settings sheet opens from the agent chip, after onRefreshCatalog has been called.
    // Dismissing it, from the sheet or through its content's onDismiss, clears openMenu.
    if (openMenu == ComposerMenu.Agent) {
        ModalBottomSheet(onDismissRequest = { openMenu = null }, containerColor = colors.sheet) {
            // providerModelGroups builds the sheet's model groups from the agents, the current
            // options and the custom models collected from the store.
            ThreadSettingsSheetContent(
                agentId = agentId,
                providers = providerModelGroups(agentId, agents, options, customModels),
                preferences = store,
                options = options,
                modes = modes,
                currentModeId = currentModeId,
                onSelectOption = onOptionChange,
                onSelectMode = onModeChange,
                onSelectAgentAndModel = onAgentChange,
                onDismiss = { openMenu = null },
            )
        }
    }
}

/**
 * The composer card: picked media, the text field and the toolbar ("+", agent, model, the caller's
 * [trailing] items, microphone, send or stop). The microphone asks for the record permission first
 * and reports the answer through [onPermission].
 */
@Composable
internal fun PromptBarBody(
    draft: String,
    placeholder: String,
    maxLines: Int,
    onDraftChange: (String) -> Unit,
    agentId: String,
    agent: CatalogAgent?,
    models: List<String>,
    enabled: Boolean,
    attachments: List<AttachedMediaChip>,
    modelId: String,
    options: List<SessionConfigOption>,
    store: ModelPreferencesStore,
    isRecording: Boolean,
    isBusy: Boolean,
    canSend: Boolean,
    error: String?,
    onAgentSelected: (String) -> Unit,
    onSend: () -> Unit,
    trailing: (@Composable RowScope.() -> Unit)?,
    onModelSelected: (String) -> Unit,
    onPermission: (String, Boolean) -> Unit,
    onMic: () -> Unit,
    onAttach: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = QualatiaTheme.colors
    val context = LocalContext.current
    // Independent of PromptBar's openMenu, so the Plus and Model menus here and the effort menu
    // there are tracked separately.
    var openMenu by remember { mutableStateOf<ComposerMenu?>(null) }
    val favoriteIds by store.favoriteIds.collectAsState()
    val modelOption = options.firstOrNull(::isModelOption)
    // The grant result is reported with the permission name. PromptBar's handler starts dictation
    // on a grant and shows an error on a refusal.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermission(Manifest.permission.RECORD_AUDIO, granted)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(colors.card)
            .border(0.6.dp, colors.stroke, RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (attachments.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip shows only an image icon and the label, with the label cut to 140 dp
                // with an ellipsis.
                attachments.forEach { chip ->
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(colors.bg).padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.Image, null, Modifier.size(14.dp), colors.textSecondary)
                        Text(chip.label, color = colors.textPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 140.dp))
                    }
                }
            }
        }
        // A draft changed from outside (a token inserted, a seed, a send) puts the cursor at its end.
        var field by remember { mutableStateOf(TextFieldValue(draft)) }
        // This runs during composition. After an ordinary keystroke, onValueChange has already put
        // the same text into field, so the user's cursor stays where it is. When the caller
        // rewrites the draft, for example applyTextChange altering it, the texts differ and the
        // selection jumps to the end.
        if (field.text != draft) field = TextFieldValue(draft, TextRange(draft.length))
        Box(Modifier.fillMaxWidth()) {
            // The placeholder sits under the field in the same Box and shows only while the draft
            // is empty.
            if (draft.isEmpty()) Text(placeholder, color = colors.textTertiary, fontSize = 15.sp)
            // The transformation changes only what is drawn; both field and draft keep the raw
            // token text.
            BasicTextField(
                value = field,
                onValueChange = { field = it; onDraftChange(it.text) },
                enabled = enabled,
                maxLines = maxLines,
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 15.sp, lineHeight = 21.sp),
                cursorBrush = SolidColor(colors.accent),
                visualTransformation = tokenLabels,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                Icon(
                    Icons.Rounded.Add,
                    contentDescription = "添加",
                    modifier = Modifier.size(30.dp).clip(CircleShape).background(colors.bg).clickable(enabled = enabled) { openMenu = ComposerMenu.Plus }.padding(6.dp),
                    tint = colors.textPrimary,
                )
                QualatiaDropdownMenu(expanded = openMenu == ComposerMenu.Plus, onDismissRequest = { openMenu = null }) {
                    QualatiaDropdownMenuItem(text = "添加图片", onClick = { openMenu = null; onAttach() }, leadingIcon = Icons.Rounded.Image)
                    // These items go through onDraftChange like typing, so the caller's token
                    // logic sees the appended trigger. Example: "fix" gives "fix /"; an empty
                    // draft, or one ending in whitespace, gets the trigger with no extra space.
                    QualatiaDropdownMenuItem(text = "斜杠命令", onClick = { openMenu = null; onDraftChange(appendTrigger(draft, '/')) })
                    QualatiaDropdownMenuItem(text = "引用文件", onClick = { openMenu = null; onDraftChange(appendTrigger(draft, '@')) })
                }
            }
            // The agent, model and trailing items take the room the microphone and send leave.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The tap reports agentId, but PromptBar's handler ignores the argument and opens
                // the settings sheet.
                Row(
                    modifier = Modifier.clip(CircleShape).clickable { onAgentSelected(agentId) }.padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AgentAvatar(agentId = agentId, size = 18.dp, iconSvg = agent?.iconSvg, displayName = agent?.displayName.orEmpty())
                    Text(agentDisplayName(agentId, agent?.displayName.orEmpty()), color = colors.textSecondary, fontSize = 12.5.sp, maxLines = 1, modifier = Modifier.widthIn(max = 96.dp), overflow = TextOverflow.Ellipsis)
                }
                if (modelOption != null) {
                    Box {
                        // modelId comes from the same option's value in PromptBar, so the chip
                        // shows the option's current choice.
                        ComposerChip(configOptionCurrentLabel(modelOption, modelId)) { openMenu = ComposerMenu.Model }
                        QualatiaDropdownMenu(expanded = openMenu == ComposerMenu.Model, onDismissRequest = { openMenu = null }) {
                            // Only values in models are listed, already filtered and ordered by
                            // PromptBar. A value missing from the choices shows raw, with no star.
                            models.forEach { value ->
                                val choice = modelOption.choices.firstOrNull { it.value == value }
                                QualatiaDropdownMenuItem(
                                    text = choice?.label?.ifBlank { null } ?: value,
                                    onClick = { openMenu = null; onModelSelected(value) },
                                    leadingIcon = if (choice != null && storageKeyForModel(agentId, choice) in favoriteIds) Icons.Rounded.Star else null,
                                    selected = value == modelId,
                                )
                            }
                        }
                    }
                }
                // Caller items run in this Row's scope and share its weighted space with the agent
                // and model chips.
                trailing?.invoke(this)
            }
            // The microphone is tinted danger while recording, and also whenever a dictation error
            // is showing.
            Icon(
                if (isRecording) Icons.Rounded.Close else Icons.Rounded.Mic,
                contentDescription = if (isRecording) "停止语音输入" else "语音输入",
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(if (isRecording) colors.danger.copy(alpha = 0.14f) else colors.bg)
                    .clickable(enabled = enabled) {
                        // The permission is checked on every tap. Stopping never needs it.
                        // Starting with the permission granted calls onMic; otherwise the launcher
                        // asks, and the answer arrives through onPermission.
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (isRecording || granted) onMic() else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                    .padding(7.dp),
                tint = if (error != null || isRecording) colors.danger else colors.textSecondary,
            )
            // A running turn with an empty draft offers stop; with text the button sends (steers).
            val showStop = isBusy && !canSend
            // Example: a busy turn with an empty draft and no attachments has canSend false, so
            // this button stops; typing a word makes it send instead. canSend also needs enabled,
            // so a disabled composer during a busy turn still offers stop. Idle with nothing to
            // send, the button is dimmed and ignores taps.
            Icon(
                if (showStop) Icons.Rounded.Stop else Icons.Rounded.ArrowUpward,
                contentDescription = if (showStop) "停止" else "发送",
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(if (showStop || canSend) colors.textPrimary else colors.textPrimary.copy(alpha = 0.12f))
                    .clickable(enabled = showStop || canSend) { if (showStop) onStop() else onSend() }
                    .padding(7.dp),
                tint = colors.bg,
            )
        }
    }
}

/**
 * PromptBarBody as PromptBarContentLambda calls it: its held arguments, then the composer.
 */
@Suppress("UNUSED_PARAMETER")
internal fun promptBarBody(
    draft: String,
    placeholder: String,
    maxLines: Int,
    onDraftChange: (String) -> Unit,
    agentId: String,
    agent: CatalogAgent?,
    models: List<String>,
    enabled: Boolean,
    attachments: List<AttachedMediaChip>,
    modelId: String,
    options: List<SessionConfigOption>,
    store: ModelPreferencesStore,
    isRecording: Boolean,
    isBusy: Boolean,
    canSend: Boolean,
    error: String?,
    onAgentSelected: (String) -> Unit,
    onSend: () -> Unit,
    trailing: (@Composable RowScope.() -> Unit)?,
    onModelSelected: (String) -> Unit,
    onPermission: (String, Boolean) -> Unit,
    onMic: () -> Unit,
    onAttach: () -> Unit,
    onStop: () -> Unit,
    flags: Int,
    modifier: Modifier,
    flags1: Int,
    flags2: Int,
    flags3: Int,
    flags4: Int,
    composer: Composer,
    changed: Int,
) = invokeComposable(composer, changed) {
    // All 25 parameters of PromptBarBody, modifier included, are forwarded by position, so any
    // change to its parameter list must be mirrored here. The flag parameters are not passed on.
    PromptBarBody(
        draft, placeholder, maxLines, onDraftChange, agentId, agent, models, enabled, attachments, modelId,
        options, store, isRecording, isBusy, canSend, error, onAgentSelected, onSend, trailing, onModelSelected,
        onPermission, onMic, onAttach, onStop, modifier,
    )
}

/**
 * A pill holding a label capped at 110 dp and a chevron; used for the model and effort menus.
 */
@Composable
private fun ComposerChip(label: String, onClick: () -> Unit) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier.clip(CircleShape).background(colors.bg).clickable(onClick = onClick).padding(start = 9.dp, end = 5.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.textSecondary, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 110.dp))
        Icon(Icons.Rounded.ExpandMore, null, Modifier.size(14.dp), colors.textTertiary)
    }
}

/** Shows each token of the draft as its label; an offset inside a token is taken to its end. */
private val tokenLabels = VisualTransformation { draft ->
    val shown = StringBuilder()
    // Both tables start at offset 0 and gain one entry per raw character and one per shown
    // character. They match the OffsetMapping lengths only if the parsed segments' raw text adds
    // up to the whole draft. Example: "a" followed by a token with raw length 5 and a label of 3
    // gives toShown [0,1,4,4,4,4,4] and toDraft [0,1,6,6,6].
    val toShown = mutableListOf(0)
    val toDraft = mutableListOf(0)
    parseComposerSegments(draft.text).flatMap { segment ->
        when (segment) {
            is ComposerSegment.Text -> segment.value.map { "$it" to "$it" }
            is ComposerSegment.Token -> listOf(segment.raw to segment.token.label)
        }
    }.forEach { (raw, label) ->
        shown.append(label)
        // Each raw offset records the shown length after this piece is appended, so every offset
        // inside a token maps to the end of its label. Each shown character then maps to the raw
        // offset at the end of that piece.
        repeat(raw.length) { toShown += shown.length }
        repeat(label.length) { toDraft += toShown.size - 1 }
    }
    TransformedText(AnnotatedString(shown.toString()), object : OffsetMapping {
        override fun originalToTransformed(offset: Int) = toShown[offset]
        override fun transformedToOriginal(offset: Int) = toDraft[offset]
    })
}

/** The draft with a trigger character added where a new token may start. */
private fun appendTrigger(draft: String, trigger: Char): String =
    if (draft.isEmpty() || draft.last().isWhitespace()) "$draft$trigger" else "$draft $trigger"

/** The picked item's display name, else the last segment of its uri. */
private fun attachmentLabel(context: Context, uri: Uri): String {
    // Any exception from the query becomes null through runCatching; a null cursor or an empty
    // result also gives null.
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
    // Fallback order: a non-blank display name, then the uri's last path segment, then the whole
    // uri string.
    return name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: uri.toString()
}
