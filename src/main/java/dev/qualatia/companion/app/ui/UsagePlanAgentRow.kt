/*
 * Renders a horizontally scrolling row of pill-shaped chips, one per entry in
 * planAgentDescriptors, and reports a tap through onSelectPlanAgent. The chip whose id matches
 * selectedPlanAgent.id gets the accent fill, no outline and semibold text; the others get the card
 * fill, a thin stroke outline and medium weight. The row holds no selection state, so the
 * highlight moves only when the caller passes the tapped descriptor back in as selectedPlanAgent.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.ui.theme.CompanionColors

// Horizontal chip row for picking the agent whose usage plan is shown.
@Composable
internal fun UsagePlanAgentRow(
    selectedPlanAgent: PlanAgentDescriptor,
    colors: CompanionColors,
    onSelectPlanAgent: (PlanAgentDescriptor) -> Unit,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by id keeps each chip's identity across list changes; ids must be unique, since
        // LazyRow rejects duplicate keys.
        items(
            items = planAgentDescriptors,
            key = { descriptor -> descriptor.id },
        ) { descriptor ->
            val selected = selectedPlanAgent.id == descriptor.id
            // Clip comes before background and clickable so the fill and ripple follow the circle,
            // and clickable comes before padding so the padded area is also tappable.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (selected) colors.accent else colors.card)
                    .border(
                        width = 0.6.dp,
                        color = if (selected) Color.Transparent else colors.stroke,
                        shape = CircleShape,
                    )
                    .clickable { onSelectPlanAgent(descriptor) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar and label are both looked up from the id alone.
                AgentAvatar(descriptor.id, 14.dp)
                Text(
                    agentDisplayName(descriptor.id),
                    color = if (selected) colors.onAccent else colors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}
