/*
 * Two period-based teaching reports built on the same pieces. TeachingTeachersScreen lists each
 * teacher's counts from TeachingTeachersViewModel, and tapping a teacher passes their id on.
 * TeachingReportScreen lists one teacher's sessions from TeachingReportViewModel, with teacher
 * chips for admins. PeriodBar turns kind chips, arrows and a confirmed range pick into a new
 * ReportPeriodSpec and hands it to the view model's show. Each screen then redraws from its period
 * and state flows. utcMillis and utcDay convert between LocalDate and the date picker's
 * millisecond values.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.ReportPeriodKind
import edu.branevia.gicitc.app.core.ReportPeriodSpec
import edu.branevia.gicitc.app.data.api.TaughtSession
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_ok
import edu.branevia.gicitc.app.resources.teacher_counts
import edu.branevia.gicitc.app.resources.teacher_present_of
import edu.branevia.gicitc.app.resources.teaching_extra
import edu.branevia.gicitc.app.resources.teaching_no_sessions
import edu.branevia.gicitc.app.resources.teaching_offerings
import edu.branevia.gicitc.app.resources.teaching_outcome_cancelled
import edu.branevia.gicitc.app.resources.teaching_outcome_held
import edu.branevia.gicitc.app.resources.teaching_outcome_not_held
import edu.branevia.gicitc.app.resources.teaching_outcome_upcoming
import edu.branevia.gicitc.app.resources.teaching_period_month
import edu.branevia.gicitc.app.resources.teaching_period_range
import edu.branevia.gicitc.app.resources.teaching_period_week
import edu.branevia.gicitc.app.resources.teaching_teachers_title
import edu.branevia.gicitc.app.resources.teaching_title
import edu.branevia.gicitc.app.resources.teaching_total
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.statusHeader
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** A department admin's view: each teacher's counts over a period; a teacher opens their report. */
@Composable
fun TeachingTeachersScreen(onBack: () -> Unit, onTeacherClick: (Long) -> Unit) {
    val vm = koinViewModel<TeachingTeachersViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    val period by vm.period.collectAsStateWithLifecycle()

    AppScaffold(title = stringResource(Res.string.teaching_teachers_title), onBack = onBack) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // today is needed so that switching kind can build a period around the current date.
            PeriodBar(period, vm.today, vm::show)
            // weight(1f) gives the loading area everything below the period bar.
            LoadableContent(state, vm::refresh, Modifier.weight(1f)) { data ->
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    statusHeader(state, vm::refresh)
                    // The overall card uses total = false, so here it is drawn like the
                    // per-teacher cards, not highlighted.
                    item { CountsCard(stringResource(Res.string.teaching_total), null, data.total, total = false) }
                    // Keyed by userId. The whole card is clickable and opens that teacher's
                    // report.
                    items(data.teachers, key = { it.userId }) { t ->
                        CountsCard(t.name, stringResource(Res.string.teaching_offerings, t.offerings), t.counts, total = false, Modifier.clickable { onTeacherClick(t.userId) })
                    }
                }
            }
        }
    }
}

/**
 * One teacher's sessions over a period with their counts: the signed-in teacher's own when
 * [teacherId] is null or 0, another's for an admin. A session opens its summary or live list.
 */
@Composable
fun TeachingReportScreen(
    teacherId: Long?,
    onBack: () -> Unit,
    onBackToTeachers: () -> Unit,
    onEditAttendance: (TaughtSession) -> Unit,
) {
    // A null teacherId reaches the view model as 0, which stands for the signed-in teacher's own
    // report.
    val vm = koinViewModel<TeachingReportViewModel> { parametersOf(teacherId ?: 0L) }
    val state by vm.state.collectAsStateWithLifecycle()
    val period by vm.period.collectAsStateWithLifecycle()
    val chosen by vm.teacherId.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current

    // The teacher's name is the title when it is not blank; otherwise the generic report title is
    // used.
    AppScaffold(
        title = state.data?.teacherName?.takeIf { it.isNotBlank() } ?: stringResource(Res.string.teaching_title),
        onBack = onBack,
        actions = {
            if (vm.isAdmin) TextButton(onClick = onBackToTeachers) { Text(stringResource(Res.string.teaching_teachers_title)) }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            PeriodBar(period, vm.today, vm::show)
            val teachers = state.data?.teachers.orEmpty()
            // Chips show only for admins, and only once the report has listed teachers to choose
            // from.
            if (vm.isAdmin && teachers.isNotEmpty()) {
                FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when it matches the chosen id. Until a choice is made, it
                    // falls back to the teacherId of the loaded report.
                    teachers.forEach { t ->
                        FilterChip(selected = (chosen ?: state.data?.teacherId) == t.id, onClick = { vm.choose(t.id) }, label = { Text(t.name) })
                    }
                }
            }
            LoadableContent(state, vm::refresh, Modifier.weight(1f)) { report ->
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                    statusHeader(state, vm::refresh)
                    // The card is titled with the period the report itself carries, which is not
                    // necessarily the spec shown in the bar.
                    item { CountsCard(report.period.let { DateFormats.dateRange(it.from, it.to, language) }, null, report.counts, total = false) }
                    if (report.sessions.isEmpty()) item { Text(stringResource(Res.string.teaching_no_sessions), Modifier.padding(top = 16.dp)) }
                    // sessionId can be null, so the key adds startsAt. Two sessions must never
                    // share both, or the keys collide. A row without a sessionId is shown but
                    // cannot be clicked.
                    items(report.sessions, key = { "${it.sessionId}|${it.startsAt}" }) { s ->
                        TaughtRow(s, Modifier.clickable(enabled = s.sessionId != null) { onEditAttendance(s) })
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Week / month / range, and steps back and forward through periods of that kind; in range mode
 * the label opens a date-range picker, the only way to choose the range's ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PeriodBar(period: ReportPeriodSpec, today: LocalDate, onShow: (ReportPeriodSpec) -> Unit) {
    val language = LocalAppLanguage.current
    // Only range mode makes the label a button that opens the picker.
    val ranging = period.kind == ReportPeriodKind.RANGE
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every chip, including the selected one, sends period.withKind(kind, today). The view
            // model receives a fresh spec even for the current kind.
            listOf(
                ReportPeriodKind.WEEK to Res.string.teaching_period_week,
                ReportPeriodKind.MONTH to Res.string.teaching_period_month,
                ReportPeriodKind.RANGE to Res.string.teaching_period_range,
            ).forEach { (kind, label) ->
                FilterChip(selected = period.kind == kind, onClick = { onShow(period.withKind(kind, today)) }, label = { Text(stringResource(label)) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // previous() and next() step by the current kind: a week, a month, or a range.
            IconButton(onClick = { onShow(period.previous()) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
            Text(
                period.label(language),
                Modifier.weight(1f).clickable(enabled = ranging) { picking = true },
                color = if (ranging) MaterialTheme.colorScheme.primary else Color.Unspecified,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = { onShow(period.next()) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
        }
    }
    if (picking) {
        // The picker counts in UTC midnights; a start alone picks that one day.
        val picker = rememberDateRangePickerState(period.from.utcMillis(), period.to.utcMillis())
        val from = picker.selectedStartDateMillis?.let(::utcDay)
        // A start with no end stands for a single day: from and to become the same date.
        val to = picker.selectedEndDateMillis?.let(::utcDay) ?: from
        // OK stays disabled until a start is picked. Confirming closes the dialog and shows the
        // range; dismissing drops the pick.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(enabled = from != null, onClick = {
                    picking = false
                    if (from != null && to != null) onShow(ReportPeriodSpec.range(from, to))
                }) { Text(stringResource(Res.string.action_ok)) }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text(stringResource(Res.string.action_cancel)) } },
        ) { DateRangePicker(picker, Modifier.weight(1f)) }
    }
}

/**
 * 24 × 60 × 60 × 1000 milliseconds in one day.
 */
private const val DAY_MILLIS = 86_400_000L

/**
 * An epoch day times DAY_MILLIS gives that day's UTC midnight. For example, epoch day 2 becomes
 * 172,800,000.
 */
private fun LocalDate.utcMillis(): Long = toEpochDays() * DAY_MILLIS

/**
 * Integer division drops the time of day. For example, 172,800,000 + 3,600,000 gives epoch day 2.
 */
private fun utcDay(millis: Long): LocalDate = LocalDate.fromEpochDays(millis / DAY_MILLIS)

/** Date and time, course, group and room, the outcome, and the attendance of a held session. */
@Composable
private fun TaughtRow(s: TaughtSession, modifier: Modifier) {
    val language = LocalAppLanguage.current
    Row(modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(DateFormats.date(s.date, language) + " " + DateFormats.timeRange(s.startsAt, s.endsAt, language))
            Text(
                listOfNotNull("${s.courseCode} · ${s.courseTitle}", s.groupName, s.room).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Any outcome other than HELD, NOT_HELD or CANCELLED is labelled upcoming. An extra
            // session has the extra label appended, and a missed one is drawn in the error colour.
            Text(
                stringResource(
                    when (s.outcome) {
                        "HELD" -> Res.string.teaching_outcome_held
                        "NOT_HELD" -> Res.string.teaching_outcome_not_held
                        "CANCELLED" -> Res.string.teaching_outcome_cancelled
                        else -> Res.string.teaching_outcome_upcoming
                    },
                ) + if (s.extra) " · " + stringResource(Res.string.teaching_extra) else "",
                color = if (s.missed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            // Attendance is shown only for held sessions, with late students counted as present,
            // as on the session cards.
            if (s.held) Text(stringResource(Res.string.teacher_present_of, s.presentCount + s.lateCount, s.studentCount), style = MaterialTheme.typography.bodySmall)
        }
    }
}
