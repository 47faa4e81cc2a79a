/*
 * Draws the profile page's business-card preview on a colour chosen from colorOptions. The avatar
 * is decoded from customAvatarUri through the content resolver and cached for each URI. When there
 * is no URI, or the decode fails, the fallback drawable is shown instead. All text and state come
 * from the caller, and the only interaction is the avatar tap, which goes to onAvatarClick.
 */
package dev.qualatia.companion.app.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.CompanionColors

/**
 * The profile page's business-card preview: the avatar (the picked image, else the default), name,
 * handle and card style on the chosen colour. A tap on the avatar goes to onAvatarClick.
 */
@Composable
fun SettingsProfilePreviewCard(
    colors: CompanionColors,
    colorOptions: List<Color>,
    selectedColorIndex: Int,
    @DrawableRes fallbackAvatarRes: Int,
    customAvatarUri: Uri?,
    usernameText: String,
    handleText: String,
    cardStyleText: String,
    onAvatarClick: () -> Unit,
) {
    val context = LocalContext.current
    // Because this is keyed on the URI, the decode runs once for each new URI, on the composing
    // thread, rather than on every recomposition. Any exception, or a null stream or bitmap,
    // yields null.
    val custom = remember(customAvatarUri) {
        customAvatarUri?.let { uri ->
            runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
        }
    }
    // mod wraps any index into range but needs a non-empty colorOptions. With five colours, 7
    // gives 2 and -1 gives 4.
    val fill = colorOptions[selectedColorIndex.mod(colorOptions.size)]
    // The 12dp padding before the clip is an outer margin around the coloured card. The 16dp
    // padding after the background insets the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(fill)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Crop fills the 60dp circle whatever the image's aspect ratio, and the white ring is
        // drawn at 80% opacity over the card.
        Image(
            painter = custom?.let { BitmapPainter(it) } ?: painterResource(fallbackAvatarRes),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(60.dp)
                .clip(CircleShape)
                .border(2.dp, Color.White.copy(alpha = 0.8f), CircleShape)
                .clickable(onClick = onAvatarClick),
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(usernameText, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(handleText, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            // The card style shows as a pill, clipped to a circle shape, on the theme's card
            // colour at 22% alpha.
            Text(
                cardStyleText,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(colors.card.copy(alpha = 0.22f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
