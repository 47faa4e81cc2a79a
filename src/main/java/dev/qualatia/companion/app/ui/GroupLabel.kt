package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The small heading above a group of settings cards. */
@Composable
fun GroupLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp),
        color = QualatiaTheme.colors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}
