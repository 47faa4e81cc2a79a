/*
 * Builds and draws the settings sheet for a chat thread. It groups the catalog's models by
 * provider agent, adds the user's custom models, and narrows the groups by search, provider,
 * favorite and hidden marks. It also lets the user change the session's effort, its other options
 * and its runtime mode. providerModelGroups and filterGroupChoices are pure helpers with no UI
 * state. ThreadSettingsSheetContent keeps every piece of sheet state in remembered holders and
 * passes those same holders to ThreadSettingsPage, so the page and the bottom search row read and
 * write one shared state. Favorite and hidden marks come from ModelPreferencesStore flows and are
 * keyed by storageKeyForModel. Every pick leaves at once through a callback.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.SessionConfigChoice
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.SessionMode
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.data.ModelPreferencesStore
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.configOptionCurrentLabel
import dev.qualatia.companion.isEffortOption
import dev.qualatia.companion.isModeOption
import dev.qualatia.companion.isModelOption
import dev.qualatia.companion.normalizeAgentKey

/** Tint of the eye icon on a hidden model. */
internal val HiddenOrange = Color(0xFFFF9500)

/** Tint of the star on a favorite model. */
internal val StarGold = Color(0xFFFFB800)

/**
 * The key a model's favorite and hidden marks are stored under: the agent's normalized key and the
 * model value, so the same model offered by two agents is marked separately.
 */
internal fun storageKeyForModel(agentId: String, choice: SessionConfigChoice): String =
    "${normalizeAgentKey(agentId)}:${choice.value}"

/**
 * The choices of [group] the catalog shows: none when another provider is filtered; with the
 * favorites filter only favorites; hidden models only while they are managed (the active one always
 * stays); and with a search, those whose label, value, description or provider title contain it.
 */
internal fun filterGroupChoices(
    group: ProviderModelGroup,
    query: String,
    filter: ModelCatalogFilter,
    favoriteIds: Set<String>,
    hiddenIds: Set<String>,
    manageHidden: Boolean,
): List<SessionConfigChoice> {
    // A Provider filter naming another agent empties this whole group. Case is ignored, so agent
    // ids "abc" and "ABC" count as the same provider.
    if (filter is ModelCatalogFilter.Provider && !filter.agentId.equals(group.agentId, ignoreCase = true)) {
        return emptyList()
    }
    // The query is trimmed, so text of only spaces counts as empty and lists every choice, and a
    // typed space at either end does not stop a match.
    val q = query.trim()
    return group.choices.filter { choice ->
        val key = storageKeyForModel(group.agentId, choice)
        // A hidden model stays listed while hidden models are being managed, or when it is the
        // group's active value. activeValue is non-null only for the current agent's group, so
        // that exception applies to no other group.
        val visible = manageHidden || key !in hiddenIds || choice.value == group.activeValue
        // Any filter other than Favorites lets every choice through here. A favorite that is
        // hidden still has to pass the visibility test above.
        val favorite = filter != ModelCatalogFilter.Favorites || key in favoriteIds
        // A null description compares to true as false, so it simply does not match. A match on
        // the group title keeps every choice of the group, so typing a provider's name lists its
        // whole group.
        val matches = q.isEmpty() ||
            choice.label.contains(q, ignoreCase = true) ||
            choice.value.contains(q, ignoreCase = true) ||
            choice.description?.contains(q, ignoreCase = true) == true ||
            group.title.contains(q, ignoreCase = true)
        visible && favorite && matches
    }
}

/**
 * One provider group per agent: its model option's choices plus the custom models added for it.
 * The current agent's group reads the session's own model option and carries the active value;
 * with no agents at all the current agent still gets a group from [options].
 */
internal fun providerModelGroups(
    agentId: String,
    agents: List<CatalogAgent>,
    options: List<SessionConfigOption>,
    customModels: Map<String, List<String>>,
): List<ProviderModelGroup> {
    // An empty agent list is replaced by one ready agent built from the current id and the
    // session's options, so the sheet can still show the session's own models.
    val listed = agents.ifEmpty { listOf(CatalogAgent(id = agentId, ready = true, sessionConfig = options)) }
    val groups = listed.map { agent ->
        val isCurrent = agent.id.equals(agentId, ignoreCase = true)
        // For the current agent, the session's own model option is used because it holds the live
        // current value. Otherwise, or if the session has none, the agent's first model option is
        // used, and first() throws NoSuchElementException when that list is empty.
        val option = (if (isCurrent) options.firstOrNull(::isModelOption) else null) ?: agent.modelOptions.first()
        // Custom models are looked up under agent.id exactly as written, with case kept. Ids
        // already among the option's choices are dropped, so a model never shows twice in one
        // group.
        val custom = customModels[agent.id].orEmpty()
            .filter { id -> option.choices.none { it.value == id } }
            .map(CatalogAgent::makeCustomChoice)
        // choices are the option's own choices first, then the custom ones. activeValue is set
        // only for the current agent, and filterGroupChoices relies on it to keep the model in use
        // visible.
        ProviderModelGroup(
            agentId = agent.id,
            title = agentDisplayName(agent.id, agent.displayName),
            iconSvg = agent.iconSvg,
            modelKey = option.key,
            choices = option.choices + custom,
            activeValue = if (isCurrent) option.value else null,
        )
    }
    // The current agent's group comes first; the others keep the catalog order.
    return groups.sortedByDescending { it.agentId.equals(agentId, ignoreCase = true) }
}

/**
 * The thread settings sheet: the model catalog by provider with search, provider filter,
 * favorites, hidden models and a custom model, and the effort and runtime-mode sub pages
 * (ThreadSettingsPage draws the pages). Choices leave through the callbacks at once.
 */
@Composable
fun ThreadSettingsSheetContent(
    agentId: String,
    providers: List<ProviderModelGroup>,
    preferences: ModelPreferencesStore,
    options: List<SessionConfigOption>,
    modes: List<SessionMode>,
    currentModeId: String?,
    onSelectOption: (String, String) -> Unit,
    onSelectMode: (String) -> Unit,
    onSelectAgentAndModel: (String, String, String) -> Unit,
    onDismiss: () -> Unit,
    title: String = "自定义 / 中转模型",
) {
    val colors = QualatiaTheme.colors
    val haptic = LocalHapticFeedback.current
    // These holders are remembered only while the sheet stays in composition. Opening the sheet
    // again starts on Main with an empty search, the All filter, no collapsed groups and an empty
    // draft.
    val subpage = remember { mutableStateOf(SettingsSubpage.Main) }
    val searchQuery = remember { mutableStateOf("") }
    val activeFilter = remember { mutableStateOf<ModelCatalogFilter>(ModelCatalogFilter.All) }
    val filterMenuExpanded = remember { mutableStateOf(false) }
    // favoriteIds and hiddenIds are State objects collected from the store's flows. A change to a
    // mark in the store recomposes whatever reads them, and the State objects themselves are
    // passed down so readers always get the latest set.
    val favoriteIds = preferences.favoriteIds.collectAsState()
    val hiddenIds = preferences.hiddenIds.collectAsState()
    val manageHiddenModels = remember { mutableStateOf(false) }
    val collapsedGroupIds = remember { mutableStateOf(emptySet<String>()) }
    val customModelDraft = remember { mutableStateOf("") }
    val showCustomModelDialog = remember { mutableStateOf(false) }
    // Only the first option that isEffortOption accepts becomes the effort option. extraOptions
    // keep every other option that is not a model, effort or mode option and has at least two
    // choices, because a single choice has nowhere to move.
    val effortOption = options.firstOrNull(::isEffortOption)
    val extraOptions = options.filter {
        !isModelOption(it) && !isEffortOption(it) && !isModeOption(it) && it.choices.size > 1
    }

    // The sheet takes 90% of the height it is offered. The page area gets weight 1f, so the search
    // row below keeps its natural height and stays at the bottom.
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f)) {
        // AnimatedContent is keyed on subpage.value. The page drawn must come from the lambda's
        // page argument, so the outgoing page keeps its content during the transition. A search
        // counts as active only when the text is not blank.
        AnimatedContent(
            targetState = subpage.value,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            label = "threadSettingsPage",
        ) { page ->
            ThreadSettingsPage(
                page, colors, subpage, effortOption, extraOptions, modes, currentModeId,
                searchQuery.value.isNotBlank(), providers, searchQuery, activeFilter, favoriteIds, hiddenIds,
                manageHiddenModels, collapsedGroupIds, preferences, customModelDraft, showCustomModelDialog,
                onSelectOption, onSelectMode, onSelectAgentAndModel, onDismiss, haptic,
            )
        }
        // The search field and provider filter stay under the catalog on the main page.
        if (subpage.value == SettingsSubpage.Main) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This pill takes weight 1f, so it fills whatever width the filter button leaves.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clip(CircleShape)
                        .background(colors.card)
                        .border(0.6.dp, colors.stroke, CircleShape)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Search, null, Modifier.size(16.dp), colors.textTertiary)
                    Box(Modifier.weight(1f)) {
                        // The placeholder is drawn under the text field in the same Box and only
                        // while the text is empty, so it disappears as soon as anything is typed.
                        if (searchQuery.value.isEmpty()) {
                            Text("搜索模型", color = colors.textTertiary, fontSize = 14.sp)
                        }
                        BasicTextField(
                            value = searchQuery.value,
                            onValueChange = { searchQuery.value = it },
                            singleLine = true,
                            textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                            cursorBrush = SolidColor(colors.accent),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The Box anchors the dropdown menu to the filter icon.
                Box {
                    // The icon turns accent-tinted whenever any filter other than All is set,
                    // which shows the user that the list is narrowed.
                    Icon(
                        Icons.Rounded.FilterList,
                        contentDescription = "筛选模型",
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(if (activeFilter.value == ModelCatalogFilter.All) colors.card else colors.accent.copy(alpha = 0.16f))
                            .clickable { filterMenuExpanded.value = true }
                            .padding(8.dp),
                        tint = colors.textPrimary,
                    )
                    QualatiaDropdownMenu(
                        expanded = filterMenuExpanded.value,
                        onDismissRequest = { filterMenuExpanded.value = false },
                    ) {
                        // The menu content gets the State holders themselves rather than their
                        // values, so it can write the chosen filter and the menu's open flag
                        // straight into the sheet's state.
                        ThreadSettingsFilterMenuContent(providers, activeFilter, filterMenuExpanded)
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column, so it opens over whichever page is showing. Its flag
    // holder is also handed to ThreadSettingsPage.
    if (showCustomModelDialog.value) {
        // The current agent's group is matched ignoring case to find its modelKey. When no group
        // matches, the pick is sent under the key "model".
        val currentGroup = providers.firstOrNull { it.agentId.equals(agentId, ignoreCase = true) }
        AlertDialog(
            onDismissRequest = { showCustomModelDialog.value = false },
            title = { Text(title) },
            text = {
                OutlinedTextField(
                    value = customModelDraft.value,
                    onValueChange = { customModelDraft.value = it },
                    singleLine = true,
                    placeholder = { Text("模型 ID") },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = customModelDraft.value.isNotBlank(),
                    onClick = {
                        val modelId = customModelDraft.value.trim()
                        preferences.addCustomModel(agentId, modelId)
                        onSelectAgentAndModel(agentId, currentGroup?.modelKey ?: "model", modelId)
                        showCustomModelDialog.value = false
                    },
                ) { ThreadSettingsUseModelLabel(colors) }
            },
            dismissButton = { ThreadSettingsCancelButton(showCustomModelDialog, colors) },
        )
    }
}

/**
 * The sheet as ThreadSettingsSheetContentLambda holds it: the agent carries the session's options,
 * modes and current mode, and a model pick leaves as (key, value) through [onModelSelected].
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun ThreadSettingsSheetContent(
    title: String,
    agent: CatalogAgent,
    models: List<*>,
    showCustomModel: Boolean,
    favorites: List<*>,
    agentId: String,
    providers: List<ProviderModelGroup>,
    preferences: ModelPreferencesStore,
    dropdownContent: @Composable ColumnScope.() -> Unit,
    onFilterSelected: (ModelCatalogFilter) -> Unit,
    onModelSelected: Function2<*, *, *>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    changed: Int,
    changed1: Int,
    changed2: Int,
    composer: Composer?,
    flags: Int?,
) {
    // onModelSelected arrives untyped and is used as a (key, value) callback. Both option changes
    // and model picks go through it.
    val select = onModelSelected as (String, String) -> Unit
    // composer must be non-null, or requireNotNull throws IllegalArgumentException. A null flags
    // value is passed as 0.
    invokeComposable(requireNotNull(composer), flags ?: 0) {
        // onSelectAgentAndModel drops the agent id, so a model picked from another provider's
        // group arrives exactly like an option change on this agent.
        ThreadSettingsSheetContent(
            agentId = agentId,
            providers = providers,
            preferences = preferences,
            options = agent.sessionConfig,
            modes = agent.sessionModes,
            currentModeId = agent.currentModeId,
            onSelectOption = select,
            // The held arguments carry no mode callback, so the runtime page only shows the modes.
            onSelectMode = {},
            onSelectAgentAndModel = { _, key, value -> select(key, value) },
            onDismiss = onDismiss,
            title = title,
        )
    }
}

/** A small grey pill beside a model name, such as "默认". */
@Composable
internal fun SmallBadgePill(text: String) {
    // The background is the theme's primary text color at 7% alpha, so the pill follows the
    // theme's colors.
    val colors = QualatiaTheme.colors
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(colors.textPrimary.copy(alpha = 0.07f))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = colors.textSecondary,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** The effort sub page: every choice of the effort option, the current one checked. */
@Composable
internal fun EffortSubpageContent(
    effortOption: SessionConfigOption?,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // A null effort option gives an empty current value and an empty choice list, so the sub page
    // shows only its empty-state text.
    val current = effortOption?.value.orEmpty()
    SubpageChoiceList(
        title = effortOption?.label?.ifBlank { null } ?: "模型强度",
        choices = effortOption?.choices.orEmpty().map { Triple(it.value, it.label, it.description) },
        currentValue = current,
        onBack = onBack,
        onSelect = onSelect,
    )
}

/** The runtime-mode sub page: every session mode, the current one checked. */
@Composable
internal fun RuntimeSubpageContent(
    modes: List<SessionMode>,
    currentModeId: String?,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Session modes carry no description, so each row shows just its label, or the mode id if the
    // label is blank.
    SubpageChoiceList(
        title = "运行环境",
        choices = modes.map { Triple(it.id, it.label, null) },
        currentValue = currentModeId.orEmpty(),
        onBack = onBack,
        onSelect = onSelect,
    )
}

/**
 * Draws the list shared by both sub pages: a header with a back button, then a scrollable card of
 * (value, label, description) rows. A tap passes the row's value to onSelect without going back by
 * itself. The row whose value equals currentValue gets a check mark.
 */
@Composable
private fun SubpageChoiceList(
    title: String,
    choices: List<Triple<String, String, String?>>,
    currentValue: String,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val colors = QualatiaTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.size(38.dp).clip(CircleShape).background(colors.card).clickable(onClick = onBack).padding(10.dp),
                tint = colors.textPrimary,
            )
            Text(title, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        // verticalScroll is applied before padding, clip and border, so the whole padded, rounded
        // card is the scrolled content and its border scrolls with the rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.card)
                .border(0.6.dp, colors.stroke, RoundedCornerShape(16.dp)),
        ) {
            // With no choices, this text is the card's only child, because the loop below then
            // draws nothing.
            if (choices.isEmpty()) {
                Text("没有可选项", modifier = Modifier.padding(16.dp), color = colors.textTertiary, fontSize = 14.sp)
            }
            choices.forEachIndexed { index, (value, label, description) ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onSelect(value) }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // A blank label falls back to the choice's raw value.
                        Text(label.ifBlank { value }, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        if (!description.isNullOrBlank()) {
                            Text(description, color = colors.textTertiary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    if (value == currentValue) Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), colors.textPrimary)
                }
                // Dividers go only between rows, never after the last one. For example, three
                // choices give two dividers.
                if (index < choices.lastIndex) {
                    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.stroke)
                }
            }
        }
    }
}

/**
 * The session-parameter card on the main page: effort (its choices as pills, the label opening the
 * effort page), each extra option (a tap moves it to its next choice) and the runtime mode (opening
 * the runtime page).
 */
@Composable
internal fun SessionParametersCard(
    effort: SessionConfigOption?,
    extraOptions: List<SessionConfigOption>,
    modes: List<SessionMode>,
    currentModeValue: String?,
    onSelectEffort: (String) -> Unit,
    onOpenEffort: () -> Unit,
    onCycleEffort: (SessionConfigOption) -> Unit,
    onOpenRuntime: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "会话参数",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = colors.textSecondary,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(colors.card)
                .border(0.6.dp, colors.stroke, RoundedCornerShape(16.dp)),
        ) {
            // The rows are first collected as composable lambdas, so the divider loop knows the
            // final count and puts dividers only between rows that are actually shown. The lambdas
            // run inside this Column.
            val rows = mutableListOf<@Composable () -> Unit>()
            // The effort row appears only when there is a real choice. A single-choice effort
            // option is skipped here, just as extraOptions skip such options.
            if (effort != null && effort.choices.size > 1) {
                rows += {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        ParameterRow(colors, effort.label.ifBlank { "模型强度" }, configOptionCurrentLabel(effort), onOpenEffort)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // At most the first five choices become pills. With seven choices, the
                            // last two can be reached only through the effort page opened by the
                            // label row above.
                            effort.choices.take(5).forEach { choice ->
                                val selected = choice.value == effort.value
                                Text(
                                    text = choice.label.ifBlank { choice.value },
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(if (selected) colors.textPrimary else colors.textPrimary.copy(alpha = 0.06f))
                                        .clickable { onSelectEffort(choice.value) }
                                        .padding(horizontal = 10.dp, vertical = 4.dp),
                                    color = if (selected) colors.bg else colors.textSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
            // Each extra option's row passes the whole option to onCycleEffort. The card does not
            // work out the next choice itself.
            extraOptions.forEach { option ->
                rows += {
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                        ParameterRow(colors, option.label.ifBlank { option.key }, configOptionCurrentLabel(option)) { onCycleEffort(option) }
                    }
                }
            }
            // The runtime row appears only when the session has modes. Its value is the matching
            // mode's label, otherwise the raw current mode value, or empty when that is null.
            if (modes.isNotEmpty()) {
                rows += {
                    val modeLabel = modes.firstOrNull { it.id == currentModeValue }?.label ?: currentModeValue.orEmpty()
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                        ParameterRow(colors, "运行环境", modeLabel, onOpenRuntime)
                    }
                }
            }
            // Each row is drawn in order, with a divider after every row but the last.
            rows.forEachIndexed { index, row ->
                row()
                if (index < rows.lastIndex) {
                    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.stroke)
                }
            }
        }
    }
}

/**
 * Draws one tappable parameter row. The label takes weight 1f and pushes the current value to the
 * right, where the value is cut to a single line with an ellipsis before the chevron.
 */
@Composable
private fun ParameterRow(colors: CompanionColors, label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Text(value, color = colors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.size(4.dp))
        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(16.dp), colors.textTertiary)
    }
}
