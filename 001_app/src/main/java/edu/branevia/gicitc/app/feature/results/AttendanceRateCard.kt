/*
 * Formats a 0..1 attendance rate as a percentage and renders it in a colour-coded card.
 * percentText does the rounding and the digit localisation, and attendanceNumberText reuses it
 * without the percent sign to fill the accessibility description. The card takes the app language
 * from a composition local. It picks its container and content colours from the rate, or neutral
 * surface colours when the rate is null. Its semantics collapse into one description with an
 * optional labelled click action.
 */
package edu.branevia.gicitc.app.feature.results

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick as semanticsOnClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.results_see_attendance
import edu.branevia.gicitc.app.resources.results_term_attendance
import edu.branevia.gicitc.app.resources.results_term_attendance_description
import edu.branevia.gicitc.app.resources.results_term_attendance_none
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.theme.attendanceColor
import edu.branevia.gicitc.app.ui.theme.attendanceContentColor
import edu.branevia.gicitc.app.ui.theme.relativeLuminance
import org.jetbrains.compose.resources.stringResource
import kotlin.math.roundToInt

// The current term's overall attendance. The card is colour-coded by the rate
// so the colour alone conveys the reading; when [onClick] is given, tapping it
// opens the attendance details.

/** A 0..1 [rate] as a percentage, one decimal only when it has one: 0.925 → "92.5%", 0.9 → "90%". */
fun percentText(rate: Double, language: AppLanguage): String {
    // Scaling by 1000 and rounding gives tenths of a percent, so 0.9254 becomes 925. Kotlin's
    // roundToInt throws on NaN.
    val tenths = (rate * 1000).roundToInt()
    // With 925, the remainder 5 is non-zero, so the result is "92.5%". With 900, the remainder is
    // 0, so the result is "90%".
    val text = if (tenths % 10 == 0) "${tenths / 10}%" else "${tenths / 10}.${tenths % 10}%"
    // Digits are converted only after the ASCII arithmetic is done, so the whole formatted string
    // goes through khmerDigits in one pass.
    return if (language == AppLanguage.KM) DateFormats.khmerDigits(text) else text
}

/**
 * Supplies the bare number as the argument of the description string resource, in the same
 * localised digits as the visible text.
 */
internal fun attendanceNumberText(rate: Double, language: AppLanguage): String {
    return percentText(rate, language).removeSuffix("%")
}

@Composable
fun AttendanceRateCard(
    rate: Double?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Because this is read from the composition, a language change recomposes the card with
    // re-localised digits.
    val language = LocalAppLanguage.current
    val label = stringResource(Res.string.results_term_attendance)
    val none = stringResource(Res.string.results_term_attendance_none)
    // The semantics description: the rate when known, otherwise the title plus the "none" text.
    val description = if (rate != null) {
        stringResource(Res.string.results_term_attendance_description, attendanceNumberText(rate, language))
    } else {
        "$label, $none"
    }
    val cta = stringResource(Res.string.results_see_attendance)

    val colors = MaterialTheme.colorScheme
    // Dark mode is inferred from the luminance of the active surface colour rather than from a
    // system flag, so the card follows the scheme actually applied.
    val isDarkTheme = colors.surface.relativeLuminance() < 0.5
    // A known rate gets a rate-dependent container, with content colour derived from that
    // container. A null rate falls back to the neutral surfaceVariant and onSurfaceVariant pair.
    val container = if (rate != null) attendanceColor(rate, isDarkTheme) else colors.surfaceVariant
    val content = if (rate != null) attendanceContentColor(container) else colors.onSurfaceVariant
    val padding = if (compact) 12.dp else 16.dp

    val baseModifier = modifier.fillMaxWidth()
    // The card gets click behaviour only when onClick is given; otherwise it is inert.
    val resolvedModifier = if (onClick != null) baseModifier.clickable(onClick = onClick) else baseModifier

    Card(
        modifier = resolvedModifier.clearAndSetSemantics {
            contentDescription = description
            // The accessibility click action runs the same callback under the cta label and
            // returns true to report that it was handled.
            if (onClick != null) semanticsOnClick(label = cta, action = { onClick(); true })
        },
        colors = CardDefaults.cardColors(
            containerColor = container,
            contentColor = content,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = padding, vertical = if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.FactCheck,
                contentDescription = null,
                modifier = Modifier.padding(end = 8.dp).size(if (compact) 20.dp else 24.dp),
            )
            // The weight lets the label column take the remaining width, pushing the percentage
            // and chevron to the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = label,
                    style = if (compact) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium,
                )
                // Either this "none" line or the percentage text below is shown, depending only on
                // whether rate is null.
                if (rate == null) {
                    Text(
                        text = none,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (rate != null) {
                Text(
                    text = percentText(rate, language),
                    modifier = Modifier.padding(start = 8.dp),
                    style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The trailing chevron appears exactly when the card is clickable, as a visual cue
            // matching the click behaviour.
            if (onClick != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 4.dp).size(20.dp),
                )
            }
        }
    }
}
