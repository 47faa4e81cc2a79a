package dev.qualatia.companion.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import dev.qualatia.companion.app.R
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The app logo at the given size, in its light or dark version to suit the theme. */
@Composable
fun BrandMark(size: Dp) {
    val logo = if (QualatiaTheme.colors.isDark) R.drawable.logo_dark else R.drawable.logo_light
    Image(painterResource(logo), contentDescription = null, modifier = Modifier.size(size))
}
