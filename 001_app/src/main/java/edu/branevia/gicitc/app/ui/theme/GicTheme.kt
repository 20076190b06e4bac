/*
 * Turns the theme preference and language into a Material 3 theme. The preference picks the light
 * or dark colour scheme together with the matching status colours, and Khmer swaps the font family
 * in every typography style. Status colours travel through LocalStatusColors, so screens can read
 * them next to MaterialTheme. The helpers at the end grade an attendance rate into a status colour
 * and pick black or white text for it from its WCAG relative luminance.
 */
package edu.branevia.gicitc.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.ThemePreference
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.noto_sans_khmer_regular
import kotlin.math.pow
import org.jetbrains.compose.resources.Font

/**
 * Only the primary and secondary roles are set here; every other role keeps Material's light
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1F4E8C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3FF),
    onPrimaryContainer = Color(0xFF001B3E),
    secondary = Color(0xFF8C5A1F),
    onSecondary = Color.White,
)

/**
 * The dark counterpart of the same roles, chosen together with DarkStatus whenever dark is true.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA9C7FF),
    onPrimary = Color(0xFF003063),
    primaryContainer = Color(0xFF00468C),
    onPrimaryContainer = Color(0xFFD6E3FF),
    secondary = Color(0xFFFFB870),
    onSecondary = Color(0xFF4A2800),
)

/** Colours of attendance and request states, the same in every screen. */
@Immutable
data class StatusColors(
    val present: Color,
    val late: Color,
    val absent: Color,
    val excused: Color,
    /** Text on any of the status colours. */
    val onStatus: Color,
)

/**
 * Light-mode status colours, which take white as their onStatus text.
 */
private val LightStatus = StatusColors(
    present = Color(0xFF2E7D32), late = Color(0xFFB26A00), absent = Color(0xFFC62828),
    excused = Color(0xFF1565C0), onStatus = Color.White,
)
/**
 * The dark set has its own onStatus value, so the text colour follows the chosen set and is not
 * fixed.
 */
private val DarkStatus = StatusColors(
    present = Color(0xFF81C784), late = Color(0xFFFFB74D), absent = Color(0xFFEF9A9A),
    excused = Color(0xFF90CAF9), onStatus = Color(0xFF1B1B1B),
)

/**
 * A static local does not track reads, so providing a new value recomposes everything under the
 * provider. Outside GicTheme, the light set is the default.
 */
val LocalStatusColors = staticCompositionLocalOf { LightStatus }

/**
 * The app theme. Khmer text needs its own font: the default desktop fonts have no Khmer glyphs,
 * so every text style takes Noto Sans Khmer while the language is Khmer.
 */
@Composable
fun GicTheme(theme: ThemePreference, language: AppLanguage, content: @Composable () -> Unit) {
    // SYSTEM reads the platform setting during composition; the other two choices ignore it.
    val dark = when (theme) {
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
    // Material's default type scale. The Khmer branch changes only the font family, so sizes and
    // weights stay the same.
    val base = Typography()
    val typography = if (language == AppLanguage.KM) {
        val khmer = FontFamily(Font(Res.font.noto_sans_khmer_regular))
        // This local extension keeps each style's size, weight and spacing and swaps only the
        // family.
        fun TextStyle.khmer() = copy(fontFamily = khmer)
        // All fifteen styles are listed. Any style left out would keep the default family and show
        // no Khmer glyphs.
        base.copy(
            displayLarge = base.displayLarge.khmer(), displayMedium = base.displayMedium.khmer(),
            displaySmall = base.displaySmall.khmer(), headlineLarge = base.headlineLarge.khmer(),
            headlineMedium = base.headlineMedium.khmer(), headlineSmall = base.headlineSmall.khmer(),
            titleLarge = base.titleLarge.khmer(), titleMedium = base.titleMedium.khmer(),
            titleSmall = base.titleSmall.khmer(), bodyLarge = base.bodyLarge.khmer(),
            bodyMedium = base.bodyMedium.khmer(), bodySmall = base.bodySmall.khmer(),
            labelLarge = base.labelLarge.khmer(), labelMedium = base.labelMedium.khmer(),
            labelSmall = base.labelSmall.khmer(),
        )
    } else {
        base
    }
    // Uses the same dark flag as the colour scheme, so status colours and the scheme always switch
    // together.
    CompositionLocalProvider(LocalStatusColors provides if (dark) DarkStatus else LightStatus) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            typography = typography,
            content = content,
        )
    }
}

/** WCAG relative luminance, 0 (black) to 1 (white). */
fun Color.relativeLuminance(): Double {
    // Converts an sRGB channel to linear light: values up to the threshold scale linearly, and
    // higher ones follow the 2.4 power curve. A channel of 1.0 gives 1.0, so white sums to 0.2126
    // + 0.7152 + 0.0722 = 1.
    fun channel(c: Float): Double = if (c <= 0.03928f) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    // Green carries most of the weight: pure green alone scores 0.7152, while pure blue scores
    // only 0.0722.
    return 0.2126 * channel(red) + 0.7152 * channel(green) + 0.0722 * channel(blue)
}

/** A container colour graded by attendance [rate] (0..1): red below 70%, amber below 85%, else green. */
fun attendanceColor(rate: Double, dark: Boolean): Color {
    // This function is not composable and cannot read the theme, so the caller must pass the dark
    // flag.
    val status = if (dark) DarkStatus else LightStatus
    // Each upper bound is exclusive. For example, 0.69 gives red, exactly 0.70 gives amber, 0.80
    // gives amber and exactly 0.85 gives green.
    return when {
        rate < 0.70 -> status.absent
        rate < 0.85 -> status.late
        else -> status.present
    }
}

/** Black or white, whichever reads better on [container]. */
fun attendanceContentColor(container: Color): Color =
    if (container.relativeLuminance() > 0.4) Color(0xFF1B1B1B) else Color.White

