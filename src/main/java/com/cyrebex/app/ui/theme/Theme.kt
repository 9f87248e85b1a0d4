/*
 * Defines the app's fixed palette, a corner-radius scale and a type scale, and DamaTheme hands
 * them to MaterialTheme for its content. The dark or light color scheme is rebuilt from the flag
 * on each composition, while shapes and typography are shared by both modes. Composables inside
 * the theme read these values through MaterialTheme.
 */
package com.cyrebex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These colors are public, so screens can use them directly as well as through scheme roles.
 */
val Ink        = Color(0xFF111110)
val Paper      = Color(0xFFF4F0E8)
val PaperDeep  = Color(0xFFEAE4D8)
val Accent     = Color(0xFFFF4D24)
val AccentDeep = Color(0xFFE23A13)
val Lime       = Color(0xFFC8F06B)
val Moss       = Color(0xFF1F5C46)
val MutedInk   = Color(0xFF726D63)
val Hairline   = Color(0xFFD9D2C5)
/**
 * The light scheme below uses Ink, Paper, PaperDeep, MutedInk and Hairline. The dark scheme uses
 * the Editor* colors for its background, surface, surfaceVariant and outline.
 */
val EditorBg         = Color(0xFF0B0B0C)
val EditorSurface    = Color(0xFF161617)
val EditorSurfaceHigh= Color(0xFF212123)
val EditorLine       = Color(0xFF2D2D30)
val TextOnDark       = Color(0xFFF6F2E9)
val MutedOnDark      = Color(0xFFA29E94)
val Success          = Color(0xFF9BE9B9)

/**
 * Corner radii grow from 8dp to 34dp across the five Material size steps.
 */
private val DamaShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = RoundedCornerShape(18.dp),
    large      = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(34.dp),
)

/**
 * run builds each style as a local and returns only the Typography. Roles not passed to it keep
 * Material's defaults.
 */
private val DamaTypography = run {
    // A negative tracking of -1.8sp tightens the largest 48sp text.
    val display = TextStyle(fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Black, fontSize = 48.sp, lineHeight = 54.sp, letterSpacing = (-1.8).sp)
    val h1 = TextStyle(fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 30.sp, letterSpacing = (-0.4).sp)
    val h2 = TextStyle(fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 24.sp)
    val h3 = TextStyle(fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 21.sp)
    val body = TextStyle(fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 24.sp)
    val bodySmall = TextStyle(fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 20.sp)
    val label = TextStyle(fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold, fontSize = 14.sp, letterSpacing = 0.1.sp)
    val labelSmall = TextStyle(fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium, fontSize = 12.sp, letterSpacing = 0.2.sp)
    // This is the only monospaced style, with wide 1.2sp tracking, and it backs labelSmall.
    val mono = TextStyle(fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Medium, fontSize = 10.sp, letterSpacing = 1.2.sp)
    Typography(displayLarge = display, headlineMedium = h1, titleLarge = h2,
        titleMedium = h3, bodyLarge = body, bodyMedium = bodySmall,
        labelLarge = label, labelMedium = labelSmall, labelSmall = mono)
}

@Composable
fun DamaTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Accent is primary in both modes. Secondary differs: Lime on Ink when dark, Ink on Paper when
    // light.
    val scheme = if (dark) darkColorScheme(
        primary = Accent, onPrimary = Ink,
        secondary = Lime, onSecondary = Ink,
        background = EditorBg, onBackground = TextOnDark,
        surface = EditorSurface, onSurface = TextOnDark,
        surfaceVariant = EditorSurfaceHigh, onSurfaceVariant = MutedOnDark,
        error = Color(0xFFFF8A73), outline = EditorLine,
    ) else lightColorScheme(
        primary = Accent, onPrimary = Ink,
        secondary = Ink, onSecondary = Paper,
        background = Paper, onBackground = Ink,
        surface = Paper, onSurface = Ink,
        surfaceVariant = PaperDeep, onSurfaceVariant = MutedInk,
        error = Color(0xFFB3261E), outline = Hairline,
    )
    // Any color role not set above keeps the default from darkColorScheme or lightColorScheme.
    MaterialTheme(colorScheme = scheme, shapes = DamaShapes,
        typography = DamaTypography, content = content)
}
