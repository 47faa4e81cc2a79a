package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.NoticeSeverity
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** A dismissible notice strip under the top bar, tinted by its severity. */
@Composable
fun HostBanner(message: String, severity: NoticeSeverity, onDismiss: () -> Unit) {
    val colors = QualatiaTheme.colors
    val (tint, icon) = when (severity) {
        NoticeSeverity.Error -> colors.danger to Icons.Rounded.ErrorOutline
        NoticeSeverity.Warning -> colors.hold to Icons.Rounded.WarningAmber
        NoticeSeverity.Info -> colors.accent to Icons.Rounded.Info
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.14f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = tint)
        Text(message, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 13.sp)
        Icon(
            Icons.Rounded.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(17.dp).clickable(onClick = onDismiss),
            tint = colors.textSecondary,
        )
    }
}

/**
 * The severity of an error notice: the passing ones the model words as a timeout or a desktop not
 * answering yet show as warnings, every other failure as an error.
 */
fun hostBannerSeverity(message: String): NoticeSeverity =
    if (message.contains("超时") || message.contains("暂未响应")) NoticeSeverity.Warning else NoticeSeverity.Error
