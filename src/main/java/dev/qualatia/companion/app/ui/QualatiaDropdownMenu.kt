/*
 * Wraps the Material 3 dropdown menu, menu row and divider in the app theme's colours, so every
 * screen's menus look alike. Callers put rows and dividers into the menu's content slot. Each row
 * works out its leading element and trailing check from whichever parameters the caller passed.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The app's dropdown menu: a rounded card in the theme colours. */
@Composable
fun QualatiaDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the shape and container colour are set here; expansion, dismissal and content pass
    // straight through to the Material menu.
    val colors = QualatiaTheme.colors
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        shape = RoundedCornerShape(12.dp),
        containerColor = colors.bgElevated,
        content = content,
    )
}

/**
 * One menu row: optional leading icon or colour swatch, the text, and a check when selected. The
 * callers name the same things differently (text / label, leadingIcon / icon, selected /
 * isSelected / trailingCheck), so each name is taken.
 */
@Composable
fun QualatiaDropdownMenuItem(
    text: String = "",
    onClick: () -> Unit,
    leadingIcon: ImageVector? = null,
    selected: Boolean = false,
    swatchColor: Color? = null,
    textColor: Color? = null,
    label: String = text,
    icon: ImageVector? = leadingIcon,
    isSelected: Boolean = selected,
    trailingCheck: Boolean = isSelected,
) {
    // Defaults chain from left to right: label falls back to text, icon to leadingIcon, and
    // trailingCheck to isSelected and then to selected. When a caller passes both an early name
    // and a later one, the later value is the one used.
    val colors = QualatiaTheme.colors
    // textColor overrides the theme's primary text colour for the label and for a leading icon, so
    // an icon row reads in one colour.
    val tint = textColor ?: colors.textPrimary
    DropdownMenuItem(
        text = { Text(label, color = tint, fontSize = 14.sp) },
        onClick = onClick,
        leadingIcon = when {
            // A swatch wins over an icon when both are given, and a row with neither gets no
            // leading slot at all.
            swatchColor != null -> {
                { Box(Modifier.size(14.dp).clip(CircleShape).background(swatchColor)) }
            }
            icon != null -> {
                { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint) }
            }
            else -> null
        },
        trailingIcon = if (trailingCheck) {
            { Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.accent) }
        } else {
            // Only trailingCheck decides the check; selected and isSelected matter only through
            // its default.
            null
        },
    )
}

/** A hairline between groups of menu rows. */
@Composable
fun QualatiaDropdownDivider() {
    // The 4.dp vertical padding spaces the groups apart, and the colour comes from the theme's
    // hairline rather than the Material default.
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = QualatiaTheme.colors.hairline)
}
