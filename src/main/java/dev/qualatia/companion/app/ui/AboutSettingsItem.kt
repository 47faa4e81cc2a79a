/*
 * Renders the About card in the settings list: app icon, name, installed version and an update
 * button. The update manager is looked up once per context, and its state flow drives both the
 * version line and the button, so both recompose together whenever that state changes. Tapping the
 * button hands control back to the manager to open its update dialog.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.R
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import dev.qualatia.companion.app.update.AppUpdateManager

@Composable
fun LazyItemScope.AboutSettingsItem() {
        val context = LocalContext.current
        // Keyed on context, so getInstance runs again only if the composition's context changes,
        // not on every recomposition.
        val updateManager = remember(context) {
            AppUpdateManager.getInstance(context)
        }
        // Collecting the flow here turns each new update state into a recomposition of this item.
        // It supplies currentVersionName and currentVersionCode below; for example, a name of
        // 1.2.0 and a code of 15 render as v1.2.0 (#15).
        val updateState by updateManager.state.collectAsState()
        val colors = QualatiaTheme.colors
        // The click lambda further down is remembered against updateManager, so the button gets
        // the same lambda instance across recompositions.
        IosSettingsCard {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // App 图标
                Image(
                    painter = painterResource(R.drawable.dimo_app_icon),
                    contentDescription = "Dimo",
                    modifier = Modifier
                        .size(68.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .border(0.6.dp, colors.stroke, RoundedCornerShape(16.dp)),
                )

                // App 名称
                Text(
                    "Dimo",
                    color = colors.textPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )

                // 版本号
                Text(
                    "客户端 v${updateState.currentVersionName} (#${updateState.currentVersionCode})",
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    fontFamily = plexMono,
                )

                // 说明
                Text(
                    "Dimo 桌面端伴侣客户端",
                    color = colors.textTertiary,
                    fontSize = 12.5.sp,
                    textAlign = TextAlign.Center,
                )
                // The column's 10 dp spacedBy gap applies on both sides of this spacer, so the
                // description and the button end up 10 + 4 + 10 = 24 dp apart.
                Spacer(Modifier.height(4.dp))

                // Update button with status
                AboutUpdateActionButton(
                    updateState = updateState,
                    onClick = remember(updateManager) { { updateManager.openUpdateDialog() } },
                )
            }
        }
}
