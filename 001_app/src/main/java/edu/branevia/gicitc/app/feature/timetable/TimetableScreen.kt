/*
 * Draws the week timetable for the selected group. State comes from the Koin-provided
 * TimetableViewModel; the top-bar buttons and the group picker call back into it, and every state
 * change recomposes the page. The page shows a title built from the week's dates and semester
 * week, one notice per holiday span, and then the grid. WeekGrid works out the hour range and
 * group colours once per week and hands them to each DayColumn together with the row height chosen
 * here. Because the hour labels and all seven columns share those values, their rows line up.
 */
package edu.branevia.gicitc.app.feature.timetable

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.GroupWeek
import edu.branevia.gicitc.app.data.api.TimetableDay
import edu.branevia.gicitc.app.data.api.TimetableEntryKind
import edu.branevia.gicitc.app.data.api.TimetableGroup
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.timetable_cancelled
import edu.branevia.gicitc.app.resources.timetable_empty
import edu.branevia.gicitc.app.resources.timetable_extra
import edu.branevia.gicitc.app.resources.timetable_my_classes
import edu.branevia.gicitc.app.resources.timetable_next_week
import edu.branevia.gicitc.app.resources.timetable_previous_week
import edu.branevia.gicitc.app.resources.timetable_this_week
import edu.branevia.gicitc.app.resources.timetable_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LastUpdated
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/**
 * Below this window height the grid uses short hour rows, and the main screen hides its bottom
 * bar on this route so the week keeps its room.
 */
val COMPACT_HEIGHT: Dp = 520.dp

/** The week timetable of the user's own classes or of any group, as a Monday–Sunday hour grid. */
@Composable
fun TimetableScreen(onBack: () -> Unit) {
    // State is collected as Compose state, so each new TimetableState from the view model redraws
    // the screen.
    val viewModel = koinViewModel<TimetableViewModel>()
    val state by viewModel.state.collectAsState()
    // The same language value formats the title dates, the holiday dates and the weekday headers
    // inside the grid.
    val language = LocalAppLanguage.current
    AppScaffold(
        title = stringResource(Res.string.timetable_title),
        onBack = onBack,
        actions = {
            // Auto-mirrored arrows flip in right-to-left layouts, so previous and next keep
            // pointing the right way.
            IconButton(onClick = viewModel::previousWeek) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(Res.string.timetable_previous_week))
            }
            IconButton(onClick = viewModel::thisWeek, enabled = !state.isThisWeek) {
                Icon(Icons.Filled.Today, contentDescription = stringResource(Res.string.timetable_this_week))
            }
            IconButton(onClick = viewModel::nextWeek) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(Res.string.timetable_next_week))
            }
        },
    ) { padding ->
        BoxWithConstraints(Modifier.padding(padding).fillMaxSize()) {
            // The row height is chosen from the space left after the scaffold padding. For
            // example, a maxHeight of 480dp is below 520dp and gives 40dp rows, while 700dp gives
            // 56dp rows. The value is passed down so the label column and every day column use the
            // same height.
            val hourHeight = if (maxHeight < COMPACT_HEIGHT) 40.dp else 56.dp
            // The whole page scrolls, because the grid is hourHeight times the number of hours
            // tall and can be taller than the window.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GroupPicker(state, viewModel::selectGroup)
                val data = state.data
                // This is null when there is no data or when SemesterWeeks gives no week.
                // listOfNotNull then drops it, and the title shows only the date range.
                val semesterWeek = data?.let { SemesterWeeks.semesterWeek(it.weekStart, it.termStartsOn, it.termEndsOn) }
                // The range is taken from state.week rather than from the data, so the dates show
                // while a week is still loading. A week starting on the 2nd, plus 6 days, reads
                // 2–8, followed by " · " and the semester label when there is one.
                val title = listOfNotNull(
                    DateFormats.dateRange(state.week, state.week.plus(6, DateTimeUnit.DAY), language),
                    semesterWeek?.let { SemesterWeeks.label(it, language) },
                ).joinToString(" · ")
                Text(title, style = MaterialTheme.typography.titleMedium)
                LastUpdated(state.updatedAt)
                // The progress bar sits above any data already shown, so an earlier week stays
                // visible while the next one loads.
                if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The error banner's Retry calls refresh. The data block below still draws
                // whatever data the state holds.
                state.error?.let { ErrorBanner(it, viewModel::refresh) }
                if (data != null) {
                    // Each holiday span gets one notice. A span whose start equals its end shows a
                    // single date; a longer span shows a date range.
                    Holidays.spans(data.days).forEach { span ->
                        HolidayNotice(
                            holiday = span.holiday,
                            text = stringResource(Holidays.weekNote(span.holiday.type)),
                            supporting = holidayTitle(span.holiday) + " · " + if (span.start == span.end) {
                                DateFormats.date(span.start, language)
                            } else {
                                DateFormats.dateRange(span.start, span.end, language)
                            },
                        )
                    }
                    // The empty message is shown above the grid, not instead of it, so an empty
                    // week still shows its seven dated columns.
                    if (data.isEmpty) Text(stringResource(Res.string.timetable_empty), style = MaterialTheme.typography.bodyLarge)
                    WeekGrid(data, hourHeight, language)
                }
            }
        }
    }
}

/** "My classes" first, then the groups under their term headers. */
@Composable
private fun GroupPicker(state: TimetableState, onSelect: (TimetableGroup) -> Unit) {
    // The menu's open flag is kept across recompositions by remember. It is cleared when the menu
    // is dismissed or when a group is picked.
    var open by remember { mutableStateOf(false) }
    val myClasses = stringResource(Res.string.timetable_my_classes)
    // The user's own group always shows the localized "my classes" text. Any other group shows its
    // label, or its groupName when the label is blank.
    fun labelOf(group: TimetableGroup) =
        if (group.isMine) myClasses else group.label.ifBlank { group.groupName }
    Box {
        // The button is disabled until there are choices, and it shows "…" while no group is
        // selected.
        OutlinedButton(onClick = { open = true }, enabled = state.choices.isNotEmpty()) {
            Text(state.selected?.let(::labelOf) ?: "…")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // GroupChoices.rows mixes term headers, drawn as plain text that cannot be picked,
            // with choice rows. A choice's label has its term name removed, because the header
            // above it already shows the term.
            GroupChoices.rows(state.choices).forEach { row ->
                when (row) {
                    is GroupChoiceRow.Header -> Text(
                        row.termName,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                    is GroupChoiceRow.Choice -> DropdownMenuItem(
                        text = { Text(GroupChoices.withoutTerm(labelOf(row.group), row.group.termName)) },
                        onClick = { open = false; onSelect(row.group) },
                    )
                }
            }
        }
    }
}

/** Seven day columns on one hour scale; a holiday day is tinted with its swatch. */
@Composable
private fun WeekGrid(week: GroupWeek, hourHeight: Dp, language: AppLanguage) {
    // One hour range covers every day of the week. This is why all columns, and the label column,
    // have the same height and the same hour rows.
    val range = TimetableLayout.hourRange(week.days)
    // The group colours are built once for the whole week. DayColumn looks them up by the
    // lowercased group name.
    val groupColors = GroupColors.of(week)
    val headers = DateFormats.weekdayHeaders(language)
    // There are seven dates counted from weekStart, and headers[index] labels dates[index]. Both
    // lists must therefore begin on the same weekday.
    val dates = (0 until 7).map { week.weekStart.plus(it, DateTimeUnit.DAY) }
    Row(Modifier.fillMaxWidth()) {
        // The 36dp spacer matches the height of the day headers, so the first hour label lines up
        // with the top of the grid.
        Column(Modifier.width(40.dp)) {
            Box(Modifier.height(36.dp))
            (range.startHour until range.endHour).forEach { hour ->
                Text(hour.toString().padStart(2, '0') + ":00", style = MaterialTheme.typography.labelSmall, modifier = Modifier.height(hourHeight))
            }
        }
        // A date with no matching TimetableDay passes null, which draws an empty column with the
        // default background.
        dates.forEachIndexed { index, date ->
            val day = week.days.firstOrNull { it.date == date }
            // weight(1f) splits the width left over after the 40dp label column equally among the
            // seven days.
            Column(Modifier.weight(1f)) {
                Text(
                    headers[index] + " " + DateFormats.number(date.day, language),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.height(36.dp).padding(horizontal = 2.dp),
                )
                DayColumn(day, range, hourHeight, groupColors)
            }
        }
    }
}

/**
 * Draws one day as a box hourHeight × range.hours tall. TimetableLayout.place puts overlapping
 * entries side by side in lanes. Each block is then positioned absolutely: x comes from its lane,
 * and y and height come from TimetableLayout's hour values multiplied by hourHeight. A holiday
 * tints the whole box and shows its title in the top corner, under any entries.
 */
@Composable
private fun DayColumn(day: TimetableDay?, range: HourRange, hourHeight: Dp, groupColors: Map<String, GroupColors.Swatch>) {
    // band is the first colour of the holiday's swatch. When the day is not a holiday it is null,
    // and the default surface colour is used instead.
    val band = day?.holiday?.let { Holidays.swatch(it.type).colors().first }
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(hourHeight * range.hours)
            .background(band ?: MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        day?.holiday?.let { Text(holidayTitle(it), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(2.dp)) }
        TimetableLayout.place(day?.entries.orEmpty()).forEach { placed ->
            val laneWidth = maxWidth / placed.columns
            val entry = placed.entry
            val cancelled = entry.kind == TimetableEntryKind.CANCELLED
            // An entry without a group name, or whose group has no colour in the map, gets no
            // group chip.
            val swatch = entry.groupName?.let { groupColors[it.lowercase()] }?.colors()
            // blockTop and blockHeight are read as counts of hour rows, because they are
            // multiplied by hourHeight. A top of 1.5 with 56dp rows places the block 84dp below
            // the start of the range.
            Surface(
                modifier = Modifier
                    .offset(x = laneWidth * placed.column, y = hourHeight * (TimetableLayout.blockTop(placed, range, 1f)))
                    .width(laneWidth).height(hourHeight * TimetableLayout.blockHeight(placed, 1f))
                    .padding(1.dp),
                shape = RoundedCornerShape(6.dp),
                color = when (entry.kind) {
                    // The block colour depends on the entry kind: regular, extra or cancelled. A
                    // cancelled entry is also struck through and labelled below.
                    TimetableEntryKind.REGULAR -> MaterialTheme.colorScheme.primaryContainer
                    TimetableEntryKind.EXTRA -> MaterialTheme.colorScheme.tertiaryContainer
                    TimetableEntryKind.CANCELLED -> MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                Column(Modifier.padding(3.dp)) {
                    // The course code is shown, or the course title when the code is blank. It is
                    // cut to one line.
                    Text(
                        entry.courseCode.ifBlank { entry.courseTitle },
                        style = MaterialTheme.typography.labelMedium,
                        textDecoration = if (cancelled) TextDecoration.LineThrough else null,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The time range is always present. Room, teachers, and the extra and
                    // cancelled marks appear only when they apply. A blank teacher list is dropped
                    // through takeIf, so no empty " · " segment appears.
                    val marks = listOfNotNull(
                        "${entry.startTime}–${entry.endTime}",
                        entry.room,
                        entry.teachers.joinToString().takeIf(String::isNotBlank),
                        if (entry.kind == TimetableEntryKind.EXTRA) stringResource(Res.string.timetable_extra) else null,
                        if (cancelled) stringResource(Res.string.timetable_cancelled) else null,
                    )
                    // The marks are limited to three lines, so short blocks in compact rows cut
                    // the text with an ellipsis rather than overflowing.
                    Text(marks.joinToString(" · "), style = MaterialTheme.typography.labelSmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // The group chip is drawn only when the group has a colour.
                    if (swatch != null && entry.groupName != null) {
                        Surface(color = swatch.first, contentColor = swatch.second, shape = RoundedCornerShape(4.dp)) {
                            Text(entry.groupName, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 3.dp))
                        }
                    }
                }
            }
        }
    }
}
