package edu.branevia.gicitc.app.feature.timetable

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Resolves a group's swatch to the pair matching the current light/dark theme. */
@Composable
fun GroupColors.Swatch.colors(): Pair<Color, Color> {
    // Dark is judged from the active scheme's surface colour, not the system setting, so an
    // app-forced scheme is followed.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    return if (isDark) dark to onDark else light to onLight
}
