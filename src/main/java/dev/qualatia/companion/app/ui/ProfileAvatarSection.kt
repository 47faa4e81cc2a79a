/*
 * Draws the profile header: a large avatar badge, the user's name, a handle-and-role line, and a
 * row of colour swatches for picking the avatar colour. The caller owns all the mutable state.
 * Composition reads that state, so when a swatch click writes a new index into avatarColorIdx, the
 * badge colour and the swatch ring both update on the next recomposition. The role text is a plain
 * string, so it changes only when the caller builds a new section.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class ProfileAvatarSection(
    private val palette: List<Color>,
    private val colors: CompanionColors,
    private val displayedUserRole: String,
    private val avatarColorIdx: MutableIntState,
    private val userName: MutableState<String>,
    private val userHandle: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The modulo wraps the stored index onto the palette. With five colours, a stored
            // index of 7 shows colour 2.
            BotAvatarBadge(palette[avatarColorIdx.intValue % palette.size], 72.dp)
            Text(
                userName.value, color = colors.textPrimary,
                fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
            // The role shown here is the caller's display string, not editable state, joined to
            // the handle with a middle dot.
            Text(
                "${userHandle.value} · $displayedUserRole",
                color = colors.textSecondary, fontSize = 13.sp
            )
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The ring check compares the raw stored index with each swatch position and does
                // not wrap it. A stored index of 7 with five colours therefore rings no swatch,
                // while the badge above still shows colour 2. Clicking a swatch stores its exact
                // position.
                palette.forEachIndexed { i, c ->
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(c)
                            .then(
                                if (avatarColorIdx.intValue == i) Modifier.border(
                                    2.dp,
                                    colors.textPrimary,
                                    CircleShape
                                )
                                else Modifier
                            )
                            .clickable { avatarColorIdx.intValue = i }
                    )
                }
            }
        }
    }
}
