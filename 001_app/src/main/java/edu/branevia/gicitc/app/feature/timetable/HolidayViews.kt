package edu.branevia.gicitc.app.feature.timetable

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.data.api.DayHoliday
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import org.jetbrains.compose.resources.stringResource

/** Holiday title in the app's current language. */
@Composable
fun holidayTitle(holiday: DayHoliday): String =
    Holidays.title(holiday, LocalAppLanguage.current)

/** Localized label for a holiday's type. */
@Composable
fun holidayTypeLabel(holiday: DayHoliday): String =
    stringResource(Holidays.typeLabel(holiday.type))

/**
 * Accessible description for a holiday: the type's description text formatted with the title,
 * optionally followed by the localized type label.
 */
@Composable
fun holidayDescription(holiday: DayHoliday): String {
    val title = stringResource(Holidays.description(holiday.type), holidayTitle(holiday))
    // A null type adds no label, so the description is just the formatted title.
    val type = holiday.type?.let { holidayTypeLabel(holiday) }
    // listOfNotNull drops a missing label, so no trailing ", " is left.
    return listOfNotNull(title, type).joinToString(", ")
}

/**
 * A coloured, icon-led notice card for a holiday. Colour is paired with an icon and a text label
 * so the holiday kinds stay distinguishable without relying on colour alone. [text] is the main
 * message; [supporting] is an optional secondary line.
 */
@Composable
fun HolidayNotice(
    holiday: DayHoliday,
    text: String,
    modifier: Modifier = Modifier,
    supporting: String? = null,
) {
    // The content colour set on the Surface is inherited by the icon and texts inside it.
    val (container, content) = Holidays.swatch(holiday.type).colors()
    // The label is resolved even for a null type because the visible label below is always shown;
    // only the spoken description omits it then.
    val typeLabel = holidayTypeLabel(holiday)
    // The whole card is read by screen readers as a single combined description instead of its
    // separate child texts.
    val a11y = listOfNotNull(text, supporting, typeLabel.takeIf { holiday.type != null }).joinToString(", ")
    Surface(
        modifier = modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = a11y },
        shape = RoundedCornerShape(12.dp),
        color = container,
        contentColor = content,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is left unlabelled because the card's semantics are replaced as a whole,
            // and the kind is already given by the text label.
            Icon(imageVector = Holidays.icon(holiday.type), contentDescription = null)
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(text, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                // A null supporting line is skipped here and in the spoken description.
                if (supporting != null) Text(supporting, style = MaterialTheme.typography.bodySmall)
                // Text label for this kind, so it is not told apart by colour alone.
                Text(typeLabel, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
