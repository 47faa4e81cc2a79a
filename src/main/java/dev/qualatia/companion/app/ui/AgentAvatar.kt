package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.ui.theme.folderTint
import dev.qualatia.companion.normalizeAgentKey

/**
 * An agent's avatar: the first letter of its name on a tint that is stable per agent. The raw
 * SVG icon is not drawn (no SVG renderer in the app); callers name the label displayName or name.
 */
@Composable
fun AgentAvatar(
    agentId: String,
    size: Dp,
    iconSvg: String? = null,
    displayName: String = "",
    name: String = displayName,
) {
    val label = agentDisplayName(agentId, name)
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(folderTint(normalizeAgentKey(agentId))),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label.firstOrNull()?.uppercase().orEmpty(),
            color = Color.White,
            fontSize = (size.value * 0.55f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
