/*
 * Resolves light or dark mode from the appearance setting and builds the palette for that mode and
 * accent. The palette is exposed raw through LocalCompanionColors and also mapped onto a Material
 * 3 scheme. After each composition it sets the system bar icon contrast to match.
 */
package dev.qualatia.companion.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.core.view.WindowCompat

@Composable
fun CompanionTheme(
    appearance: Appearance = Appearance.System,
    choice: AccentChoice = AccentChoice.Blue,
    content: @Composable () -> Unit,
) {
    // System follows the device setting, so the result can change on recomposition when the user
    // toggles dark mode.
    val dark = when (appearance) {
        Appearance.Dark -> true
        Appearance.Light -> false
        Appearance.System -> isSystemInDarkTheme()
    }
    val c = companionColors(dark, choice)
    // Both branches pass the same mapping and differ only in the base builder, so Material roles
    // not listed here keep that builder's light or dark defaults.
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.accent,
            onPrimary = c.onAccent,
            tertiary = c.hold,
            background = c.bg,
            onBackground = c.textPrimary,
            surface = c.bgElevated,
            onSurface = c.textPrimary,
            surfaceVariant = c.bgElevated,
            onSurfaceVariant = c.textSecondary,
            error = c.danger,
            outline = c.stroke,
        )
    } else {
        lightColorScheme(
            primary = c.accent,
            onPrimary = c.onAccent,
            tertiary = c.hold,
            background = c.bg,
            onBackground = c.textPrimary,
            surface = c.bgElevated,
            onSurface = c.textPrimary,
            surfaceVariant = c.bgElevated,
            onSurfaceVariant = c.textSecondary,
            error = c.danger,
            outline = c.stroke,
        )
    }

    val view = LocalView.current
    // Preview and layout-editor views have no real window, so the bar update is skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // Outside an Activity context there is no window to change, so the effect returns
            // without doing anything.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val insets = WindowCompat.getInsetsController(window, view)
            // Light-appearance bars draw dark icons, so they are requested only in light mode;
            // with dark = true, both flags are set to false.
            insets.isAppearanceLightStatusBars = !dark
            insets.isAppearanceLightNavigationBars = !dark
        }
    }

    // Dp.Unspecified removes that padding, so controls keep their declared size.
    CompositionLocalProvider(
        LocalCompanionColors provides c,
        // Material 3 pads interactive components to a 48dp minimum by default
        LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
    ) {
        MaterialTheme(
            colorScheme = scheme,
            typography = CompanionTypography,
            content = content,
        )
    }
}
