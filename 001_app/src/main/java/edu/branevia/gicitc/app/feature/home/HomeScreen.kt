package edu.branevia.gicitc.app.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.localized
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.ExamStatus
import edu.branevia.gicitc.app.data.api.TodayClass
import edu.branevia.gicitc.app.data.auth.isTeacher
import edu.branevia.gicitc.app.feature.results.AttendanceRateCard
import edu.branevia.gicitc.app.feature.results.percentText
import edu.branevia.gicitc.app.feature.timetable.HolidayNotice
import edu.branevia.gicitc.app.feature.timetable.Holidays
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.home_all_events
import edu.branevia.gicitc.app.resources.home_announcements
import edu.branevia.gicitc.app.resources.home_check_in_open
import edu.branevia.gicitc.app.resources.home_events
import edu.branevia.gicitc.app.resources.home_exams
import edu.branevia.gicitc.app.resources.home_extra_classes
import edu.branevia.gicitc.app.resources.home_labs_waiting
import edu.branevia.gicitc.app.resources.home_live_quizzes
import edu.branevia.gicitc.app.resources.home_materials
import edu.branevia.gicitc.app.resources.home_no_classes
import edu.branevia.gicitc.app.resources.home_other_device
import edu.branevia.gicitc.app.resources.home_pending_requests
import edu.branevia.gicitc.app.resources.home_sessions
import edu.branevia.gicitc.app.resources.home_status_absent
import edu.branevia.gicitc.app.resources.home_status_excused
import edu.branevia.gicitc.app.resources.home_status_late
import edu.branevia.gicitc.app.resources.home_status_present
import edu.branevia.gicitc.app.resources.home_teaching
import edu.branevia.gicitc.app.resources.home_today
import edu.branevia.gicitc.app.resources.nav_check_in
import edu.branevia.gicitc.app.resources.nav_home
import edu.branevia.gicitc.app.resources.nav_sign_in_body
import edu.branevia.gicitc.app.resources.rankings_overall
import edu.branevia.gicitc.app.resources.results_average
import edu.branevia.gicitc.app.resources.results_rankings
import edu.branevia.gicitc.app.resources.results_scores
import edu.branevia.gicitc.app.resources.results_title
import edu.branevia.gicitc.app.resources.sign_in
import edu.branevia.gicitc.app.resources.timetable_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.Loadable
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.LocalLinkHandler
import edu.branevia.gicitc.app.ui.common.SectionTitle
import edu.branevia.gicitc.app.ui.common.statusHeader
import kotlin.time.Clock
import kotlinx.datetime.DayOfWeek
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/**
 * The start page. A visitor sees public announcements and events and a sign-in prompt; a student
 * today's classes, notices, quizzes, exams and the results overview; a teacher the week's
 * teaching and what waits for a decision. Every entry opens its own screen.
 */
@Composable
fun HomeScreen(
    onScanClick: () -> Unit,
    onTeacherSessions: () -> Unit,
    onCourseSelected: (slug: String) -> Unit,
    onInbox: () -> Unit,
    onEventSelected: (Long) -> Unit,
    onEvents: () -> Unit,
    onDevice: () -> Unit,
    onGroupTimetable: () -> Unit,
    onSignIn: () -> Unit,
    onMyResults: () -> Unit,
    onScores: () -> Unit,
    onRankings: () -> Unit,
    onAbsenceDecisions: () -> Unit,
    onUnmarkedLabs: () -> Unit,
    onMyAttendance: () -> Unit,
    onAttendanceSelected: (offeringId: Long) -> Unit,
) {
    val viewModel = koinViewModel<HomeViewModel>()
    val state by viewModel.state.collectAsState()
    val language = LocalAppLanguage.current
    val openLink = LocalLinkHandler.current
    val user = state.user
    val teacher = user?.isTeacher == true
    AppScaffold(title = stringResource(Res.string.nav_home)) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            statusHeader(Loadable(Unit, state.updatedAt, state.refreshing, state.error), viewModel::refresh)
            if (user == null) item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(Res.string.nav_sign_in_body))
                        Button(onClick = onSignIn) { Text(stringResource(Res.string.sign_in)) }
                    }
                }
            }
            if (state.otherDeviceRegistered) item {
                Card(Modifier.fillMaxWidth().clickable(onClick = onDevice), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    ListItem(
                        leadingContent = { Icon(Icons.Filled.Warning, contentDescription = null) },
                        headlineContent = { Text(stringResource(Res.string.home_other_device)) },
                    )
                }
            }
            state.holiday?.let { holiday ->
                item { HolidayNotice(holiday.asDayHoliday, stringResource(Holidays.todayText(holiday.type)), supporting = Holidays.title(holiday, language)) }
            }
            if (user != null && !teacher) {
                section(Res.string.home_today)
                item {
                    Button(onClick = onScanClick) {
                        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                        Text(stringResource(Res.string.nav_check_in), Modifier.padding(start = 8.dp))
                    }
                }
                if (state.today.isEmpty()) item { Text(stringResource(Res.string.home_no_classes)) }
                items(state.today, key = { "today-${it.offeringId}-${it.startsAt}" }) { lesson ->
                    ListItem(
                        modifier = Modifier.clickable { onAttendanceSelected(lesson.offeringId) },
                        headlineContent = { Text("${lesson.courseCode} · ${lesson.courseTitle}") },
                        supportingContent = {
                            Text(listOfNotNull(DateFormats.timeRange(lesson.startsAt, lesson.endsAt, language), lesson.room).joinToString(" · "))
                        },
                        trailingContent = { todayStatus(lesson)?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) } },
                    )
                }
            }
            if (state.liveQuizzes.isNotEmpty()) section(Res.string.home_live_quizzes)
            items(state.liveQuizzes, key = { "quiz-${it.id}" }) { quiz ->
                ListItem(
                    // Opened as a live-quiz link, which falls back to the site's page when joinUrl is blank.
                    modifier = Modifier.clickable { openLink("/quizzes/live/${quiz.id}") },
                    headlineContent = { Text(quiz.title) },
                    supportingContent = { Text(quiz.courseTitle) },
                )
            }
            // Upcoming or running only: a submitted or missed exam has left the home page.
            val exams = state.exams.filter { it.statusAt(Clock.System.now()) !in setOf(ExamStatus.SUBMITTED, ExamStatus.MISSED) }
            if (exams.isNotEmpty()) section(Res.string.home_exams)
            items(exams, key = { "exam-${it.id}" }) { exam ->
                ListItem(
                    headlineContent = { Text("${exam.courseCode} · ${exam.title}") },
                    supportingContent = { exam.opensAt?.let { Text(listOfNotNull(DateFormats.dateTime(it, language), exam.room).joinToString(" · ")) } },
                )
            }
            if (teacher) {
                section(Res.string.home_teaching)
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onTeacherSessions) { Text(stringResource(Res.string.home_sessions)) }
                        OutlinedButton(onClick = onGroupTimetable) { Text(stringResource(Res.string.timetable_title)) }
                        OutlinedButton(onClick = onAbsenceDecisions) {
                            Text(stringResource(Res.string.home_pending_requests, DateFormats.number(state.pendingRequests, language)))
                        }
                        OutlinedButton(onClick = onUnmarkedLabs) {
                            Text(stringResource(Res.string.home_labs_waiting, DateFormats.number(state.labsWaiting, language)))
                        }
                    }
                }
                items(state.teaching, key = { "slot-${it.slotId}" }) { slot ->
                    val day = DayOfWeek(slot.dayOfWeek)
                    ListItem(
                        headlineContent = { Text("${slot.courseCode} · ${slot.groupName}") },
                        supportingContent = {
                            Text(listOfNotNull("${DateFormats.dayName(day, language)} ${slot.startTime}–${slot.endTime}", slot.room).joinToString(" · "))
                        },
                    )
                }
                val extras = state.weekExtras.orEmpty()
                if (extras.isNotEmpty()) section(Res.string.home_extra_classes)
                items(extras, key = { "extra-${it.offeringId}-${it.date}-${it.startTime}" }) { extra ->
                    ListItem(
                        headlineContent = { Text("${extra.courseCode} · ${extra.groupName.orEmpty()}") },
                        supportingContent = {
                            Text(listOfNotNull("${DateFormats.shortDate(extra.date, language)} ${extra.startTime}–${extra.endTime}", extra.room).joinToString(" · "))
                        },
                    )
                }
            }
            state.results?.let { results ->
                section(Res.string.results_title)
                item {
                    Card(Modifier.fillMaxWidth().clickable(onClick = onMyResults)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(results.termName, style = MaterialTheme.typography.labelLarge)
                            Text(
                                stringResource(Res.string.results_average) + ": " +
                                    (results.averagePercent?.let { percentText(it / 100, language) } ?: "—"),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            val rank = results.overallRank
                            val count = results.overallRankedCount
                            if (results.rankingsShown && rank != null && count != null) {
                                Text(stringResource(Res.string.rankings_overall, DateFormats.number(rank, language), DateFormats.number(count, language)))
                            }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = onScores) { Text(stringResource(Res.string.results_scores)) }
                                OutlinedButton(onClick = onRankings) { Text(stringResource(Res.string.results_rankings)) }
                                OutlinedButton(onClick = onGroupTimetable) { Text(stringResource(Res.string.timetable_title)) }
                            }
                        }
                    }
                }
                item { AttendanceRateCard(rate = results.attendanceRate, compact = true, onClick = onMyAttendance) }
            }
            if (state.pinned.isNotEmpty()) section(Res.string.home_announcements)
            items(state.pinned, key = { "ann-${it.id}" }) { announcement ->
                ListItem(
                    modifier = Modifier.clickable(onClick = onInbox),
                    headlineContent = { Text(announcement.title) },
                    supportingContent = { Text(DateFormats.date(announcement.publishedAt, language)) },
                )
            }
            section(Res.string.home_events)
            items(state.events, key = { "event-${it.id}" }) { event ->
                ListItem(
                    modifier = Modifier.clickable { onEventSelected(event.id) },
                    headlineContent = { Text(event.title) },
                    supportingContent = { Text(listOfNotNull(DateFormats.dateTime(event.startsAt, language), event.location).joinToString(" · ")) },
                )
            }
            item { OutlinedButton(onClick = onEvents) { Text(stringResource(Res.string.home_all_events)) } }
            if (state.materials.isNotEmpty()) section(Res.string.home_materials)
            items(state.materials, key = { "material-${it.material.id}" }) { recent ->
                ListItem(
                    modifier = Modifier.clickable { onCourseSelected(recent.courseSlug) },
                    headlineContent = { Text(recent.material.title) },
                    supportingContent = { Text(localized(recent.courseTitleEn, recent.courseTitleKm, language)) },
                )
            }
        }
    }
}

/** A section title row. */
private fun LazyListScope.section(title: StringResource) = item { SectionTitle(stringResource(title)) }

/** The check-in state of one of today's classes: the recorded status, else whether check-in is open. */
private fun todayStatus(lesson: TodayClass): StringResource? = when (lesson.myStatus) {
    AttendanceStatus.PRESENT -> Res.string.home_status_present
    AttendanceStatus.LATE -> Res.string.home_status_late
    AttendanceStatus.ABSENT -> Res.string.home_status_absent
    AttendanceStatus.EXCUSED -> Res.string.home_status_excused
    AttendanceStatus.NONE, null -> if (lesson.checkInOpen) Res.string.home_check_in_open else null
}
