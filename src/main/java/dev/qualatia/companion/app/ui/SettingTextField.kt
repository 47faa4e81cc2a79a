/*
 * Provides a labelled inline text field for settings and profile rows; ProfileFieldRow is the same
 * row with singleLine left at true. The caller owns the text: the field shows value and reports
 * edits through onValueChange, so an edit appears only once the caller stores it.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** An editable settings row: the label on the left, the text field filling the rest. */
@Composable
fun SettingTextField(label: String, value: String, onValueChange: (String) -> Unit, singleLine: Boolean = true) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
    ) {
        // A fixed 96dp label width lines up the fields of stacked rows.
        Text(label, modifier = Modifier.width(96.dp), color = colors.textPrimary, fontSize = 15.sp)
        // BasicTextField draws no border or placeholder, so an empty value shows only the cursor
        // while the field has focus.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = colors.textSecondary, fontSize = 15.sp),
            cursorBrush = SolidColor(colors.accent),
            singleLine = singleLine,
        )
    }
}

/** The profile page's name for the same editable row. */
@Composable
fun ProfileFieldRow(label: String, value: String, onValueChange: (String) -> Unit) =
    SettingTextField(label, value, onValueChange)
