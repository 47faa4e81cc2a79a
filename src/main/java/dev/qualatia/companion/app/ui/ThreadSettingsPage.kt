/*
 * Draws one page of the session-settings sheet, picked by `page`: the effort picker, the
 * runtime-mode picker, or the main settings screen. The main screen stacks a header with close and
 * confirm buttons, an optional session-parameter card, provider groups of model choices, and a
 * model-catalog section with the hidden-model switch and the custom-model entry. Model choices
 * pass through filterGroupChoices using the search text, active filter, favorite and hidden sets,
 * and the manage-hidden flag. All view state lives in MutableState holders owned by the caller;
 * this code writes subpage, collapsedGroupIds, manageHiddenModels, customModelDraft and
 * showCustomModelDialog. Selections leave through the onSelect callbacks, while favorite and
 * hidden toggles go to modelPrefs under the key from storageKeyForModel.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.SessionMode
import dev.qualatia.companion.app.data.ModelPreferencesStore
import dev.qualatia.companion.app.ui.theme.CompanionColors

/**
 * Declared as an extension on AnimatedContentScope, so it can only be called where that scope is
 * the receiver, such as inside AnimatedContent's content lambda. The page to draw comes from
 * `page`, not from subpage.value. Navigation only writes subpage, so the new page appears once the
 * caller recomposes and passes it back in as `page`. The favoriteIds and hiddenIds states are only
 * read here; they are never written.
 */
@Composable
internal fun AnimatedContentScope.ThreadSettingsPage(
    page: SettingsSubpage,
    colors: CompanionColors,
    subpage: MutableState<SettingsSubpage>,
    effortOption: SessionConfigOption?,
    extraOptions: List<SessionConfigOption>,
    modes: List<SessionMode>,
    currentModeId: String?,
    isSearchingModels: Boolean,
    orderedGroups: List<ProviderModelGroup>,
    searchQuery: MutableState<String>,
    activeFilter: MutableState<ModelCatalogFilter>,
    favoriteIds: State<Set<String>>,
    hiddenIds: State<Set<String>>,
    manageHiddenModels: MutableState<Boolean>,
    collapsedGroupIds: MutableState<Set<String>>,
    modelPrefs: ModelPreferencesStore,
    customModelDraft: MutableState<String>,
    showCustomModelDialog: MutableState<Boolean>,
    onSelectOption: (String, String) -> Unit,
    onSelectMode: (String) -> Unit,
    onSelectAgentAndModel: (String, String, String) -> Unit,
    onDismiss: () -> Unit,
    haptic: HapticFeedback,
) {
    // Every branch sends the user back to Main after a choice is made, so the two pickers act as
    // one-shot dialogs layered over the main screen.
    when (page) {
        SettingsSubpage.Effort -> {
            // Back returns to Main without changing anything. A selected value is forwarded under
            // effortOption's key only when effortOption is non-null, and the page still returns to
            // Main when it is null.
            EffortSubpageContent(
                effortOption = effortOption,
                onBack = { subpage.value = SettingsSubpage.Main },
                onSelect = { value ->
                    effortOption?.let { onSelectOption(it.key, value) }
                    subpage.value = SettingsSubpage.Main
                },
            )
        }

        SettingsSubpage.Runtime -> {
            // The chosen mode id goes straight to onSelectMode with no null guard. An empty modes
            // list just gives the picker nothing to offer.
            RuntimeSubpageContent(
                modes = modes,
                currentModeId = currentModeId,
                onBack = { subpage.value = SettingsSubpage.Main },
                onSelect = { modeId ->
                    onSelectMode(modeId)
                    subpage.value = SettingsSubpage.Main
                },
            )
        }

        SettingsSubpage.Main -> {
            // A fixed header row sits above a weighted, scrolling body, so the buttons stay in
            // place while the model list scrolls. The trailing spacer adds a gap below the body.
            Column(modifier = Modifier.fillMaxWidth()) {
                // 顶部操作栏：左 X 关闭 / 居中标题 / 右对勾完成
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 左侧关闭按钮
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .shadow(4.dp, CircleShape,
                                ambientColor = Color.Black.copy(alpha = 0.06f))
                            .clip(CircleShape)
                            .background(colors.card)
                            .border(0.6.dp, colors.stroke, CircleShape)
                            .clickable(onClick = onDismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The close button only calls onDismiss, with no haptic. Selections were
                        // already sent when their rows were tapped, so closing discards nothing
                        // made on this screen.
                        Icon(Icons.Rounded.Close, contentDescription = "关闭",
                            modifier = Modifier.size(18.dp), tint = colors.textPrimary)
                    }
                    // The two equally weighted spacers split the free width between the 38dp
                    // buttons, which keeps the title centered.
                    Spacer(Modifier.weight(1f))
                    Text("会话设置", color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // 右侧对勾完成
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .shadow(4.dp, CircleShape,
                                ambientColor = Color.Black.copy(alpha = 0.12f))
                            .clip(CircleShape)
                            .background(colors.textPrimary)
                            .clickable {
                                // The confirm button plays a short haptic tick and then calls the
                                // same onDismiss as the close button. There is no separate commit
                                // step here.
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onDismiss()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.Check, contentDescription = "完成",
                            modifier = Modifier.size(18.dp), tint = colors.bg)
                    }
                }

                // 主内容区
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // ── 会话参数 ─────────────────────
                    val showSessionParams = !isSearchingModels && (
                        (effortOption != null && effortOption.choices.size > 1) ||
                            extraOptions.isNotEmpty() || modes.isNotEmpty())
                    // The card is hidden whenever a model search is running. Otherwise it appears
                    // when effort has more than one choice, when extra options exist, or when
                    // modes exist. For example, an effort option with a single choice, no extras
                    // and no modes hides the card entirely.
                    if (showSessionParams) {
                        // onCycleEffort moves to the next choice and wraps around. With choices
                        // [low, medium, high] and current high, idx is 2, and 3 % 3 gives 0, so it
                        // selects low. If the current value is not in the list, idx is -1,
                        // coerceAtLeast turns 0 into 0, and the first choice is selected. The
                        // modulo by cs.size means choices must not be empty.
                        SessionParametersCard(
                            effort = effortOption,
                            extraOptions = extraOptions,
                            modes = modes,
                            currentModeValue = currentModeId,
                            onSelectEffort = { v -> effortOption?.let { onSelectOption(it.key, v) } },
                            onOpenEffort = { subpage.value = SettingsSubpage.Effort },
                            onCycleEffort = { opt: SessionConfigOption ->
                                val cs = opt.choices
                                val idx = cs.indexOfFirst { it.value == opt.value }
                                // 循环切换到下一个选项，末尾回到第一个
                                val next = cs[(idx + 1).coerceAtLeast(0) % cs.size]
                                onSelectOption(opt.key, next.value)
                            },
                            onOpenRuntime = { subpage.value = SettingsSubpage.Runtime },
                        )
                    }

                    // ── 模型类别列表 ──────────────────────────────────────
                    val allVisible = orderedGroups.mapNotNull { group ->
                        val choices = filterGroupChoices(group, searchQuery.value,
                            activeFilter.value, favoriteIds.value, hiddenIds.value,
                            manageHiddenModels.value)
                        // A group whose choices are all filtered out is dropped from allVisible,
                        // so no provider header is drawn without any models under it.
                        if (choices.isEmpty()) null else group to choices
                    }

                    // When every group was filtered away, one placeholder card with a search icon
                    // replaces the whole list. The catalog section below still renders when no
                    // search is running.
                    if (allVisible.isEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(colors.card)
                                .padding(vertical = 28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(Icons.Rounded.Search, null, Modifier.size(24.dp), colors.textTertiary)
                            Text("没有匹配的模型", color = colors.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                    } else {
                        // isProviderFiltered is true only when the active filter is a Provider
                        // filter whose agentId matches this group's, ignoring case. For example, a
                        // filter for "Claude" matches a group with id "claude".
                        allVisible.forEach { (group, choices) ->
                            // collapsedGroupIds 记录已折叠的供应商；搜索时或按该供应商过滤时始终展开。
                            val isProviderFiltered = (activeFilter.value as? ModelCatalogFilter.Provider)
                                ?.agentId?.equals(group.agentId, ignoreCase = true) == true
                            // A group is drawn collapsed only if its id is in collapsedGroupIds
                            // and neither a search nor a filter on this provider is active. The
                            // stored set is left untouched, so the saved collapse comes back once
                            // the search or filter ends.
                            val isCollapsed = group.agentId in collapsedGroupIds.value &&
                                !isSearchingModels && !isProviderFiltered
                            // This only checks the filtered choices. If the active model was
                            // filtered out, the provider title is dimmed even though that group
                            // still holds the selection.
                            val hasActiveModel = choices.any { it.value == group.activeValue }

                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // 供应商标题行（可点击展开/折叠）
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable {
                                            // plus and minus build a new Set, and assigning it to
                                            // the state triggers recomposition. The toggle runs
                                            // even while the group is forced open by a search, so
                                            // the change shows up once the search ends.
                                            collapsedGroupIds.value = if (group.agentId in collapsedGroupIds.value)
                                                collapsedGroupIds.value - group.agentId
                                            else collapsedGroupIds.value + group.agentId
                                        }
                                        .padding(horizontal = 4.dp, vertical = 3.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                                ) {
                                    // The avatar gets the group's agentId, icon SVG and title,
                                    // drawn at 16dp next to the title text.
                                    AgentAvatar(
                                        agentId = group.agentId,
                                        size = 16.dp,
                                        iconSvg = group.iconSvg,
                                        name = group.title,
                                    )
                                    Text(
                                        text = group.title,
                                        color = if (hasActiveModel) colors.textPrimary else colors.textSecondary,
                                        fontSize = 13.5.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // A collapsed header shows the label of the active choice if
                                    // it survived filtering; otherwise it shows the number of
                                    // visible choices. For example, five visible choices with none
                                    // active shows "5".
                                    if (isCollapsed) {
                                        // 折叠时显示已选模型名（灰字）或可用数量
                                        val activeLabel = choices.firstOrNull { it.value == group.activeValue }
                                            ?.label ?: "${choices.size}"
                                        // The tnum font feature uses fixed-width digits so counts
                                        // line up across headers. The text uses the secondary
                                        // color when the active model is among the choices and the
                                        // tertiary color when it is not.
                                        Text(
                                            text = activeLabel,
                                            maxLines = 1,
                                            style = TextStyle(
                                                color = if (choices.any { it.value == group.activeValue }) colors.textSecondary else colors.textTertiary,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Medium,
                                                fontFeatureSettings = "tnum",
                                            ),
                                        )
                                    }
                                    Icon(
                                        if (isCollapsed) Icons.Rounded.ExpandMore else Icons.Rounded.ExpandLess,
                                        null, Modifier.size(16.dp), colors.textTertiary,
                                    )
                                }

                                // Rows are drawn only for expanded groups. A collapsed group keeps
                                // just its header line.
                                if (!isCollapsed) {
                                    // 模型卡片
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(16.dp))
                                            .background(colors.card)
                                            .border(0.6.dp, colors.stroke, RoundedCornerShape(16.dp)),
                                    ) {
                                        // Each row computes favKey once and uses it for the
                                        // favorite check, the hidden check and both toggles, so
                                        // the highlight always matches the key that gets toggled.
                                        choices.forEachIndexed { index, choice ->
                                            val favKey = storageKeyForModel(group.agentId, choice)
                                            // A row counts as active by comparing its value with
                                            // the group's activeValue. At most one row per group
                                            // is active, unless two choices share a value.
                                            val isActive = choice.value == group.activeValue
                                            val isFav = favKey in favoriteIds.value
                                            val isHidden = favKey in hiddenIds.value

                                            // 判断是否为默认模型：第一个且无自定义描述
                                            val isDefault = index == 0
                                                && !(choice.description ?: "").contains("自定义")

                                            // Tapping a row plays a haptic tick and reports the
                                            // group's agentId and modelKey along with the choice
                                            // value. The subpage is not changed, so the sheet
                                            // stays on Main after a model is picked.
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable {
                                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                        onSelectAgentAndModel(group.agentId, group.modelKey, choice.value)
                                                    }
                                                    .padding(horizontal = 16.dp, vertical = 11.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            ) {
                                                // 名称 + 标签 + 描述
                                                Column(
                                                    modifier = Modifier.weight(1f),
                                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                                ) {
                                                    Row(
                                                        verticalAlignment = Alignment.CenterVertically,
                                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                                    ) {
                                                        // Hidden models keep their row but use the secondary
                                                        // text color. The active model is drawn SemiBold
                                                        // instead of Medium.
                                                        Text(
                                                            text = choice.label,
                                                            color = if (isHidden) colors.textSecondary else colors.textPrimary,
                                                            fontSize = 15.sp,
                                                            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium,
                                                            maxLines = 1,
                                                            overflow = TextOverflow.Ellipsis,
                                                        )
                                                        // isDefault uses the index within the filtered
                                                        // choices, so the badge goes to whichever choice
                                                        // comes first after filtering. Any row whose
                                                        // description contains "自定义" is excluded from the
                                                        // badge.
                                                        if (isDefault) {
                                                            SmallBadgePill("默认")
                                                        }
                                                    }
                                                    // Null, empty and whitespace-only descriptions are
                                                    // all treated as absent, so those rows show no
                                                    // second line.
                                                    val desc = choice.description?.takeIf { it.isNotBlank() }
                                                    if (desc != null) {
                                                        Text(
                                                            text = desc,
                                                            color = colors.textTertiary,
                                                            fontSize = 12.sp,
                                                            maxLines = 1,
                                                            overflow = TextOverflow.Ellipsis,
                                                        )
                                                    }
                                                }

                                                // 选中对勾
                                                if (isActive) {
                                                    // A check mark is drawn at the row's end when
                                                    // isActive is true.
                                                    Icon(Icons.Rounded.Check, null,
                                                        Modifier.size(16.dp), colors.textPrimary)
                                                }

                                                // 管理模式下的隐藏切换
                                                if (manageHiddenModels.value) {
                                                    // The eye icon appears only in manage mode, and
                                                    // tapping it passes favKey to
                                                    // modelPrefs.toggleHidden. The icon has its own
                                                    // clickable, which takes the tap, so hiding a model
                                                    // does not also select it.
                                                    Icon(
                                                        imageVector = if (isHidden) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                                        contentDescription = if (isHidden) "取消隐藏模型" else "隐藏模型",
                                                        modifier = Modifier
                                                            .size(28.dp)
                                                            .clip(CircleShape)
                                                            .clickable { modelPrefs.toggleHidden(favKey) }
                                                            .padding(5.dp),
                                                        tint = if (isHidden) HiddenOrange else colors.textSecondary,
                                                    )
                                                }

                                                // 收藏星
                                                Icon(
                                                    imageVector = if (isFav) Icons.Rounded.Star else Icons.Rounded.StarOutline,
                                                    contentDescription = if (isFav) "取消收藏" else "收藏模型",
                                                    modifier = Modifier
                                                        .size(28.dp)
                                                        .clip(CircleShape)
                                                        .clickable { modelPrefs.toggleFavorite(favKey) }
                                                        .padding(5.dp),
                                                    tint = if (isFav) StarGold else colors.textTertiary,
                                                )
                                            }

                                            // A divider is drawn after every row except the last,
                                            // so the card's rounded bottom edge has no trailing
                                            // line.
                                            if (index < choices.lastIndex) {
                                                HorizontalDivider(
                                                    modifier = Modifier.padding(start = 16.dp),
                                                    thickness = 0.5.dp,
                                                    color = colors.stroke,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // ── 模型目录（管理功能入口，非搜索时显示） ─────────────
                    if (!isSearchingModels) {
                        // The catalog section appears only when no search is running, matching the
                        // rule that hides the session-parameter card.
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "模型目录",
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
                                // 管理隐藏模型开关
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 6.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("管理隐藏模型", color = colors.textPrimary, fontSize = 15.sp,
                                        fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                                    // The switch only writes manageHiddenModels. On the next
                                    // recomposition that flag goes to filterGroupChoices and turns
                                    // on the eye icons on every row.
                                    Switch(checked = manageHiddenModels.value,
                                        onCheckedChange = { manageHiddenModels.value = it })
                                }
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 16.dp),
                                    thickness = 0.5.dp,
                                    color = colors.stroke,
                                )
                                // 自定义 / 中转模型入口
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The draft is cleared before the flag is set, so the
                                            // dialog opens empty instead of showing the last
                                            // entry. This code only sets showCustomModelDialog; it
                                            // does not draw the dialog.
                                            customModelDraft.value = ""
                                            showCustomModelDialog.value = true
                                        }
                                        .padding(horizontal = 16.dp, vertical = 13.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("自定义 / 中转模型…", color = colors.textPrimary, fontSize = 15.sp,
                                        fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                                    Icon(Icons.Rounded.AddCircleOutline, null,
                                        Modifier.size(18.dp), colors.accent)
                                }
                            }
                        }
                    }
                }

                // This 8dp spacer sits under the weighted scroll area, so the last card never
                // touches the sheet's bottom edge.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
