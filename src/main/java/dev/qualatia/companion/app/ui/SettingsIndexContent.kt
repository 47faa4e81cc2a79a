/*
 * Draws a settings list of four rows separated by inset dividers: a segmented theme picker, a
 * segmented language picker, a font row and a notifications row. Both pickers read their selection
 * from the UiState passed in each time they compose, and send taps to CompanionModel setters. The
 * class itself holds no mutable state. The font and notification rows change no setting here;
 * instead they hand a SettingsSection to onOpen. Callers build it with colors, callback, state and
 * model, then call the instance like a composable function.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.AppLanguage
import dev.qualatia.companion.app.ui.theme.Appearance
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

/** Renders the theme, language, font, and notification settings rows. */
internal class SettingsIndexContent(
    private val colors: CompanionColors,
    private val onOpen: (SettingsSection) -> Unit,
    private val state: UiState,
    private val model: CompanionModel,
) {
    /**
     * Emits its rows straight into the caller's layout with no wrapping container, so the caller's
     * layout decides how they are arranged.
     */
    @Composable
    operator fun invoke()  {
        ThemeRow()
        // Each divider is inset 56.dp from the start edge and tinted colors.hairline. The same
        // inset is repeated between every pair of rows.
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp), color = colors.hairline)
        LanguageRow()
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp), color = colors.hairline)
        // Font row: badge, title and subtitle, current value and a chevron.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onOpen(SettingsSection.Font) }.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Because clickable comes before padding in the row's modifier, the whole padded row,
            // badge included, is the touch target. The badge is a 32.dp rounded square filled with
            // the orange at 14% alpha, behind text in the same orange.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFF9500).copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Text("AA", color = Color(0xFFFF9500), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // Weight 1f gives this column all leftover width, pushing the value text and chevron
            // to the end edge. Weighted children are measured last, so a long title shrinks this
            // column rather than the trailing items.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(l("字体", "Font"), color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Medium)
                Text(l("字号大小与字体样式", "Text size & style"), color = colors.textSecondary, fontSize = 12.sp)
            }
            Text(l("系统默认 · 标准", "System · Standard"), color = colors.textSecondary, fontSize = 13.sp)
            // A null contentDescription marks the chevron as decorative for accessibility
            // services.
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textTertiary)
        }
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp), color = colors.hairline)
        // Layout is delegated to IosSettingsRow. The trailing slot shows MonitorStatusText for the
        // current state, and the final lambda opens the Notification section.
        IosSettingsRow(Icons.Rounded.NotificationsActive, Color(0xFFFF3B30),
            l("通知", "Notifications"),
            l("任务完成、审批与协作消息提醒", "Task, approval & collaboration alerts"),
            trailing = { MonitorStatusText(state, colors) }) { onOpen(SettingsSection.Notification) }
    }

    /** Segmented Auto / Light / Dark theme picker. */
    @Composable
    private fun ThemeRow() {
        // Only the segments inside this row are clickable; the row itself takes no taps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ColoredIconBadge(Icons.Rounded.Contrast, Color(0xFF5856D6))
            Text(l("主题", "Theme"), color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // The track is clipped to a 9.dp shape with 3.dp inner padding, so each 7.dp segment
            // thumb sits inset within the track's rounded edge.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(colors.segmentedTrack)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // List order is the start-to-end order of the segments. For example, if
            // state.appearance is Appearance.Dark, only the third segment gets the thumb
            // background, shadow and SemiBold weight.
            listOf(Appearance.System to l("自动", "Auto"), Appearance.Light to l("浅色", "Light"), Appearance.Dark to l("深色", "Dark")).forEach { (mode, label) ->
                    val selected = state.appearance == mode
                    // The shadow comes before the clip so it is drawn outside the 7.dp shape.
                    // Clickable follows clip and background, so its ripple stays within the
                    // rounded shape, and the padding after it lies inside the tap area. A tap only
                    // calls model.setAppearance; the highlight follows state.appearance.
                    Text(
                        label,
                        modifier = Modifier
                            .then(if (selected) Modifier.shadow(2.dp, RoundedCornerShape(7.dp), ambientColor = Color.Black.copy(alpha = 0.08f)) else Modifier)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (selected) colors.segmentedThumb else Color.Transparent)
                            .clickable { model.setAppearance(mode) }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = if (selected) colors.textPrimary else colors.textSecondary, fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }

    /** Segmented 简体中文 / English language picker. */
    @Composable
    private fun LanguageRow() {
        // Same structure as ThemeRow, differing only in badge, title and options.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ColoredIconBadge(Icons.Rounded.Language, Color(0xFF007AFF))
            Text(l("语言", "Language"), color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(colors.segmentedTrack)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The labels are literal strings rather than l calls, so both names appear in the
                // same text whatever state.language is.
                listOf(AppLanguage.ZhHans to "简体中文", AppLanguage.En to "English").forEach { (lang, label) ->
                    val selected = state.language == lang
                    // Selection compares state.language by equality, so if it matches neither
                    // entry, no segment is highlighted. A tap calls model.setLanguage with that
                    // pair's AppLanguage.
                    Text(
                        label,
                        modifier = Modifier
                            .then(if (selected) Modifier.shadow(2.dp, RoundedCornerShape(7.dp), ambientColor = Color.Black.copy(alpha = 0.08f)) else Modifier)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (selected) colors.segmentedThumb else Color.Transparent)
                            .clickable { model.setLanguage(lang) }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = if (selected) colors.textPrimary else colors.textSecondary, fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
