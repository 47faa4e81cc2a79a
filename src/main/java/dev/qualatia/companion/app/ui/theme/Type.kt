/*
 * Defines the app's text fonts from bundled font resources and a Material 3 Typography built on
 * them. Each family maps a FontWeight to a font file, so a style's requested weight decides which
 * file Compose draws with. Styles not set in CompanionTypography keep the Material 3 defaults.
 */
package dev.qualatia.companion.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.app.R

/**
 * Only Normal, Medium and SemiBold have their own files here, and every sans style below requests
 * one of these three.
 */
val PlexSans = FontFamily(
    Font(R.font.ibmplexsansregular, FontWeight.Normal),
    Font(R.font.ibmplexsansmedium, FontWeight.Medium),
    Font(R.font.ibmplexsanssemibold, FontWeight.SemiBold),
)

/**
 * There is one regular face only; labelMedium is the sole style below that uses it, and it
 * requests Normal to match.
 */
val PlexMono = FontFamily(
    Font(R.font.ibmplexmono_regular, FontWeight.Normal),
)

/** The name most screens use for [PlexMono]. */
@JvmField val plexMono = PlexMono

/**
 * headlineLarge and headlineMedium differ only by the -0.2sp letter spacing. Line heights sit 5 to
 * 7 sp above the font size, for example 13sp bodyMedium on an 18sp line.
 */
val CompanionTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        letterSpacing = (-0.2).sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 24.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = PlexMono,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    ),
)
