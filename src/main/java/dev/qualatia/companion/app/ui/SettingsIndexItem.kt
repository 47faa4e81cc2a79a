/*
 * Shows one settings card with three rows: clearing the cache, opening the About section and
 * checking for an app update. A shared AppUpdateManager, remembered per context, supplies a state
 * flow that both the About row and the update row read. The cache row keeps its own remembered
 * byte count and a cleared flag. Clicks go either to local cache helpers, to the onOpen callback
 * or to the manager's update dialog.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l
import dev.qualatia.companion.app.update.AppUpdateManager

internal class SettingsIndexItem(
  private val colors: CompanionColors,
  private val onOpen: (SettingsSection) -> Unit,
  private val uiState: UiState,
) : Item {

  @Composable
  override fun LazyItemScope.Content() {
    val context = LocalContext.current
    // Keyed on context, so getInstance runs again only when the context changes.
    val appUpdateManager =
      remember(context) {
        AppUpdateManager.getInstance(context)
      }
    // Collected as Compose state, so a new manager state recomposes the version text and the
    // update row.
    val updateState by appUpdateManager.state.collectAsState()
    // Measured once at first composition and kept across recompositions, so the size only
    // refreshes when the row is clicked.
    var cacheBytes by remember { mutableStateOf(computeAndroidCacheBytes(context)) }
    // Nothing shown resets this to false, so once set the label reads Cleared instead of a size
    // for as long as this state is held.
    var cacheCleared by remember { mutableStateOf(false) }
    IosSettingsCard {
      // On click the cache is cleared first and then measured again, so cacheBytes holds the size
      // after clearing before the flag switches the label.
      IosSettingsRow(
        icon = Icons.Rounded.DeleteOutline,
        iconTint = Color(0xFFFF9500),
        title = l("清理缓存", "Clear Cache"),
        value = {
          Text(
            text = if (cacheCleared) l("已清理", "Cleared") else formatCacheSize(cacheBytes),
            color = if (cacheCleared) Color(0xFF34C759) else colors.textSecondary,
            fontSize = 13.sp,
          )
        },
        onClick = {
          clearAndroidCache(context)
          cacheBytes = computeAndroidCacheBytes(context)
          cacheCleared = true
        },
      )
      HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        color = colors.hairline,
      )
      IosSettingsRow(
        icon = Icons.Rounded.Info,
        iconTint = Color(0xFF30B0C7),
        title = l("关于 Dimo", "About Dimo"),
        value = {
          Text(
            text = "v${updateState.currentVersionName}",
            color = colors.textSecondary,
            fontSize = 13.sp,
          )
        },
        onClick = { onOpen(SettingsSection.About) },
      )
      HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        color = colors.hairline,
      )
      // Gets the collected update state and the host protocol from uiState, and hands the click to
      // the manager.
      SettingsVersionUpdateRow(
        state = updateState,
        hostProtocol = uiState.hostProtocol,
        onClick = { appUpdateManager.openUpdateDialog() },
      )
    }
  }
}
