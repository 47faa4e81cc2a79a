/*
 * Draws a titled settings row that ends in a segmented picker made of plain Text pills. The caller
 * holds the selection: each option's value is compared with selected to style that option. A tap
 * only reports the value through onChange, so the picker changes its look once the caller passes
 * the new value back.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** A settings row with a segmented picker; options are (label, value) pairs. */
@Composable
fun SettingChoice(title: String, options: List<Pair<String, String>>, selected: String, onChange: (String) -> Unit) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title takes the width left over after the picker.
        Text(title, color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(colors.segmentedTrack).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // If no option's value matches selected, every pill stays unselected. Two options with
            // the same value would both show as selected.
            options.forEach { (label, value) ->
                val isSelected = value == selected
                Text(
                    label,
                    modifier = Modifier
                        .then(if (isSelected) Modifier.shadow(2.dp, RoundedCornerShape(7.dp), ambientColor = Color.Black.copy(alpha = 0.08f)) else Modifier)
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (isSelected) colors.segmentedThumb else Color.Transparent)
                        .clickable { onChange(value) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = if (isSelected) colors.textPrimary else colors.textSecondary,
                    fontSize = 12.5.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}
