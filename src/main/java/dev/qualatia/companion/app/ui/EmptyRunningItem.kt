/*
 * Draws one full-width rounded card holding a green check icon and a grey hint line as a lazy list
 * item. The colors passed in supply the card fill, outline and text color. Because invoke extends
 * LazyItemScope, it can only be called inside a lazy list item block with an instance in scope.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.CompanionColors

/** 运行/对话分组为空 */
internal class EmptyRunningItem(
    private val colors: CompanionColors,
) {
    @Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod", "LongMethod")
    @Composable
    operator fun LazyItemScope.invoke() {
        // The clip and border use the same 14.dp corner shape so the fill and the outline line up;
        // padding comes last, so it spaces the content inside the border.
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .border(0.6.dp, colors.stroke, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null contentDescription makes the icon decorative, so accessibility services read
            // only the text.
            Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = StatusGreen,
            )
            // The hint tells the user to tap the + at the bottom to start a new session.
            Text(
                text = "当前没有进行中或近期对话，点底部 + 新建会话",
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}
