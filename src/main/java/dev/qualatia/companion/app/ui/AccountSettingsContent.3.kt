package dev.qualatia.companion.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

/**
 * Account card body. The paired-computers row opens the Connection section, and the sync button
 * reflects state.accountSyncingHosts.
 */
@Composable
private fun AccountSettingsContent(
  state: UiState,
  model: CompanionModel,
  online: Boolean,
  colors: CompanionColors,
  syncedCount: Int,
  route: String,
  lastSyncText: String,
  onOpen: (SettingsSection) -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(AccountTokens.cardPadding),
    verticalArrangement = Arrangement.spacedBy(AccountTokens.gap),
  ) {
    // Whole row opens the connection settings
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = AccountTokens.minTouch)
        .clickable(
          onClickLabel = l("管理已配对电脑", "Manage paired computers"),
          onClick = { onOpen(SettingsSection.Connection) },
        ),
      horizontalArrangement = Arrangement.spacedBy(AccountTokens.gap),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Tinted with the accent colour when online and the tertiary colour when offline.
      ColoredIconBadge(
        Icons.Rounded.Computer,
        if (online) colors.accent else colors.textTertiary,
      )
      // Weight makes the text column take the leftover width, which keeps the arrow pinned to the
      // end.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        Text(
          text = if (syncedCount > 0) {
            l("已关联 $syncedCount 台电脑", "$syncedCount computer(s) linked")
          } else {
            l("尚未关联电脑", "No computers linked")
          },
          color = colors.textPrimary,
          fontSize = AccountTokens.title,
          fontWeight = FontWeight.SemiBold,
        )
        Text(
          text = "$route · $lastSyncText",
          color = colors.textSecondary,
          fontSize = AccountTokens.caption,
        )
        // Only shown when no computers are linked, next to the "No computers linked" title.
        if (syncedCount == 0) {
          Text(
            text = l(
              "在桌面端登录同一账号或扫码配对后自动同步",
              "Sign in on desktop or scan to pair; sync is automatic",
            ),
            color = colors.textSecondary,
            fontSize = AccountTokens.caption,
          )
        }
      }
      // Left without a description because the row's click label already tells screen readers what
      // the row does.
      Icon(
        imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.textTertiary,
      )
    }
    // Disabled while accountSyncingHosts is set, so repeated taps cannot start another sync before
    // the current one finishes. The title switches to the in-progress text meanwhile.
    AccountSecondaryButton(
      title = l(
        if (state.accountSyncingHosts) "正在同步…" else "立即同步",
        if (state.accountSyncingHosts) "Syncing…" else "Sync now",
      ),
      subtitle = l("立即同步账号下的电脑", "Sync computers on this account now"),
      enabled = !state.accountSyncingHosts,
      modifier = Modifier.fillMaxWidth(),
      onClick = { model.syncAccountHosts(true) },
    )
  }
}
