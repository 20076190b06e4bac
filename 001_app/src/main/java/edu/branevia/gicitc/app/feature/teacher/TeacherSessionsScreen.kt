/*
 * Runs a teacher's day from TeacherSessionsViewModel. It offers day stepping, a holiday notice,
 * chips for pending requests, labs waiting and totals, one card per session, and a button for an
 * ad-hoc start. The screen holds the dialog state itself as MutableStates: the session whose time
 * is changing, the session whose notes are open, the picker flag and the picked offering. It
 * passes these, together with the state holder, into each list item, so a card opens a dialog by
 * setting a value that the screen then reads and draws. Messages from the view model arrive as
 * string resources and are shown in the snackbar. startAdHocClass marks the chosen offering,
 * starts it, and then goes to the QR display with the new session's id.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.MyCourse
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.feature.timetable.HolidayNotice
import edu.branevia.gicitc.app.feature.timetable.Holidays
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.session_state_cancelled
import edu.branevia.gicitc.app.resources.session_state_closed
import edu.branevia.gicitc.app.resources.session_state_open
import edu.branevia.gicitc.app.resources.session_state_scheduled
import edu.branevia.gicitc.app.resources.teacher_adhoc_pick
import edu.branevia.gicitc.app.resources.teacher_adhoc_start
import edu.branevia.gicitc.app.resources.teacher_labs_waiting
import edu.branevia.gicitc.app.resources.teacher_no_sessions
import edu.branevia.gicitc.app.resources.teacher_notes
import edu.branevia.gicitc.app.resources.teacher_notes_mark
import edu.branevia.gicitc.app.resources.teacher_open
import edu.branevia.gicitc.app.resources.teacher_pending_requests
import edu.branevia.gicitc.app.resources.teacher_present_of
import edu.branevia.gicitc.app.resources.teacher_roll_call
import edu.branevia.gicitc.app.resources.teacher_sessions_title
import edu.branevia.gicitc.app.resources.teacher_show_live
import edu.branevia.gicitc.app.resources.teacher_show_qr
import edu.branevia.gicitc.app.resources.teacher_summary
import edu.branevia.gicitc.app.resources.teacher_time_change
import edu.branevia.gicitc.app.resources.teacher_today
import edu.branevia.gicitc.app.resources.teacher_totals_link
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.core.localized
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** The teacher's day: the sessions of one day with their actions, badges, and an ad-hoc start. */
@Composable
fun TeacherSessionsScreen(
    onQrDisplay: (Long) -> Unit,
    onLiveList: (Long) -> Unit,
    onSessionSummary: (Long) -> Unit,
    onRollCall: (Long) -> Unit,
    onAbsenceDecisions: () -> Unit,
    onUnmarkedLabs: () -> Unit,
    onSessionTotals: () -> Unit,
) {
    val vm = koinViewModel<TeacherSessionsViewModel>()
    // Held as State: the item content reads it, so each card follows busy and noted.
    val stateHolder = vm.state.collectAsState()
    // A snapshot for the screen body. Item content reads stateHolder instead, so it always sees
    // the latest value.
    val state = stateHolder.value
    val offerings by vm.offerings.collectAsStateWithLifecycle()
    val counts by vm.counts.collectAsStateWithLifecycle()
    val holidays by vm.holidays.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current
    val snackbar = remember { SnackbarHostState() }
    // The dialog targets use remember, not rememberSaveable, so an open dialog does not outlive
    // this composition. A non-null value means that dialog is showing.
    val changingTime = remember { mutableStateOf<SessionDto?>(null) }
    val notesOf = remember { mutableStateOf<SessionDto?>(null) }
    var picking by remember { mutableStateOf(false) }
    val pick = remember { mutableStateOf<MyCourse?>(null) }

    // showSnackbar suspends until the snackbar goes away, so the next message is only taken after
    // the current one is done.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(getString(it)) } }
    // The view model outlives this screen while a session's QR, live list or roll call is on top,
    // so coming back reloads the day they changed; the first showing has init's load.
    var shown by rememberSaveable { mutableStateOf(false) }
    // shown is saved across the back stack while LaunchedEffect(vm) runs again on every new
    // composition. The first run only sets the flag; each later run reloads.
    LaunchedEffect(vm) { if (shown) vm.load() else shown = true }

    // A null date means today. That is also why the Today button below appears only when a date
    // has been chosen.
    val day = state.date ?: vm.today
    AppScaffold(title = stringResource(Res.string.teacher_sessions_title), snackbarHostState = snackbar) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The arrows move one day back or forward through the view model, which then
                // produces a new state.date.
                IconButton(onClick = { vm.moveDay(-1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
                Text(DateFormats.date(day, language), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (state.date != null) TextButton(onClick = vm::showToday) { Text(stringResource(Res.string.teacher_today)) }
                IconButton(onClick = { vm.moveDay(1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
            }
            // Holidays.on gives the holiday for the shown day, or null, in which case no notice is
            // drawn.
            Holidays.on(day, holidays)?.let { h -> HolidayNotice(h.asDayHoliday, stringResource(Holidays.dayText(h.type))) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A count that has not loaded yet (null) is shown as 0.
                AssistChip(onClick = onAbsenceDecisions, label = {
                    Text(stringResource(Res.string.teacher_pending_requests, counts.pendingRequests ?: 0))
                })
                AssistChip(onClick = onUnmarkedLabs, label = {
                    Text(stringResource(Res.string.teacher_labs_waiting, counts.labsWaiting ?: 0))
                })
                AssistChip(onClick = onSessionTotals, label = { Text(stringResource(Res.string.teacher_totals_link)) })
            }
            // The banner's retry reloads the current day.
            state.error?.let { ErrorBanner(it, vm::load) }
            val sessions = state.sessions.orEmpty()
            // The empty message is held back while loading, so an unfinished load does not claim
            // the day has no sessions.
            if (!state.loading && sessions.isEmpty()) Text(stringResource(Res.string.teacher_no_sessions), Modifier.padding(vertical = 16.dp))
            // weight(1f) lets the list take the space left over, which keeps the ad-hoc button
            // pinned at the bottom.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Sessions are keyed by id. Each item gets two flags: state.date == null, marking
                // today, and day < vm.today, marking a past day. It also gets the shared dialog
                // states.
                items(
                    count = sessions.size,
                    key = SessionKeyLookup({ it.id }, sessions),
                    contentType = SessionContentTypeLookup(SessionNullContentType, sessions),
                ) { index ->
                    SessionItemContent(
                        sessions, state.date == null, day < vm.today, vm,
                        onQrDisplay, onLiveList, onSessionSummary, onRollCall, onAbsenceDecisions,
                        stateHolder, changingTime, notesOf,
                    )(this, index)
                }
            }
            // Disabled while the view model is busy, so a second start cannot be asked for during
            // another action.
            Button(onClick = { picking = true }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(stringResource(Res.string.teacher_adhoc_start))
            }
        }
    }

    // There is no confirm button; tapping an offering starts it. The callback closes the picker
    // and opens the QR display in one step, so the dialog stays up until it is called with the new
    // session's id.
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            title = { Text(stringResource(Res.string.teacher_adhoc_pick)) },
            text = {
                LazyColumn {
                    items(
                        count = offerings.size,
                        key = ItemKeyLookup({ (it as MyCourse).offeringId }, offerings),
                        contentType = ItemContentTypeLookup(OfferingNullContentType, offerings),
                    ) { index -> OfferingPickerItemContent(offerings, vm, { id -> picking = false; onQrDisplay(id) }, pick)(this, index) }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { picking = false }) { Text(stringResource(Res.string.action_cancel)) } },
        )
    }
    // The dialog is given busy and timeError from the current state. Dismissing it clears
    // changingTime, and that is what hides it.
    changingTime.value?.let { session ->
        ChangeTimeDialog(session, state.busy, state.timeError, vm, onDismiss = { changingTime.value = null })
    }
    // On save, the dialog is closed first and then the view model is told which notes were kept
    // for that session.
    notesOf.value?.let { session ->
        ClassNotesDialog(session, onDismiss = { notesOf.value = null }) { kept ->
            notesOf.value = null
            vm.notesSaved(session, kept)
        }
    }
}

/**
 * One session: time (planned → changed), course, group, room, attendance so far, pending
 * requests and a notes mark, with the actions its state allows. [started] means it can still be
 * started: scheduled and not on a past day.
 */
@Composable
internal fun SessionCard(
    session: SessionDto,
    isToday: Boolean,
    isBusy: Boolean,
    started: Boolean,
    hasNotes: Boolean,
    onOpenQr: () -> Unit,
    onShowQr: () -> Unit,
    onLive: () -> Unit,
    onSummary: () -> Unit,
    onRollCall: () -> Unit,
    onAbsenceRequests: () -> Unit,
    onChangeTime: () -> Unit,
    onNotes: () -> Unit,
) {
    val language = LocalAppLanguage.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val time = DateFormats.timeRange(session.startsAt, session.endsAt, language)
            // When timeChanged is set, plannedStartsAt and plannedEndsAt must both be non-null, or
            // the !! throws. The planned range then comes before the current one, joined by an
            // arrow.
            val planned = if (session.timeChanged) {
                DateFormats.timeRange(session.plannedStartsAt!!, session.plannedEndsAt!!, language) + " → "
            } else {
                ""
            }
            Text(planned + time, style = MaterialTheme.typography.titleSmall)
            Text("${session.courseCode} · ${session.courseTitle}", style = MaterialTheme.typography.titleMedium)
            Text(
                listOfNotNull(session.groupName, session.room, stringResource(stateText(session.state))).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Late students count as present. For example, 20 present and 3 late out of 30 gives
            // 23 and 30.
            Text(stringResource(Res.string.teacher_present_of, session.presentCount + session.lateCount, session.studentCount))
            // The requests link appears only when at least one request is pending.
            if (session.pendingAbsenceRequests > 0) {
                TextButton(onClick = onAbsenceRequests) {
                    Text(stringResource(Res.string.teacher_pending_requests, session.pendingAbsenceRequests))
                }
            }
            if (hasNotes) Text(stringResource(Res.string.teacher_notes_mark), color = MaterialTheme.colorScheme.primary)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opening needs both flags: a session that can still start, on today's list. It is
                // also disabled while busy.
                if (started && isToday) Button(onClick = onOpenQr, enabled = !isBusy) { Text(stringResource(Res.string.teacher_open)) }
                // An open session offers the QR and the live list, and a closed one offers its
                // summary. Roll call depends only on rollCallAllowed, and a time change only on
                // SCHEDULED. Notes are always offered.
                if (session.state == SessionState.OPEN) {
                    Button(onClick = onShowQr) { Text(stringResource(Res.string.teacher_show_qr)) }
                    OutlinedButton(onClick = onLive) { Text(stringResource(Res.string.teacher_show_live)) }
                }
                if (session.state == SessionState.CLOSED) OutlinedButton(onClick = onSummary) { Text(stringResource(Res.string.teacher_summary)) }
                if (session.rollCallAllowed) OutlinedButton(onClick = onRollCall) { Text(stringResource(Res.string.teacher_roll_call)) }
                if (session.state == SessionState.SCHEDULED) {
                    TextButton(onClick = onChangeTime, enabled = !isBusy) { Text(stringResource(Res.string.teacher_time_change)) }
                }
                TextButton(onClick = onNotes) { Text(stringResource(Res.string.teacher_notes)) }
            }
        }
    }
}

/** The name of a session's state. */
internal fun stateText(state: SessionState): StringResource = when (state) {
    // The when has no else branch, so adding a SessionState value will not compile until it is
    // mapped to a name here.
    SessionState.SCHEDULED -> Res.string.session_state_scheduled
    SessionState.OPEN -> Res.string.session_state_open
    SessionState.CLOSED -> Res.string.session_state_closed
    SessionState.CANCELLED -> Res.string.session_state_cancelled
}

/**
 * Course code and title of an offering. The title is taken from titleEn or titleKm according to
 * the current app language, and the row is at least 24dp tall.
 */
@Composable
internal fun CourseTitle(offering: MyCourse) {
    val title = localized(offering.course.titleEn, offering.course.titleKm, LocalAppLanguage.current)
    Text("${offering.course.code} · $title", Modifier.heightIn(min = 24.dp))
}

/**
 * A group name drawn in the muted onSurfaceVariant colour.
 */
@Composable
internal fun GroupName(name: String) {
    Text(name, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Picking [offering] starts its ad-hoc class; [pick] holds it while the start runs, and [onQr]
 * gets the new session's id.
 */
internal fun startAdHocClass(vm: TeacherSessionsViewModel, offering: MyCourse, onQr: (Long) -> Unit, pick: MutableState<MyCourse?>) {
    // pick is set before the start is requested, so the offering stays marked while it runs. This
    // function clears it only inside the success callback, just before handing the id to onQr.
    pick.value = offering
    vm.startAdHoc(offering.offeringId) { id ->
        pick.value = null
        onQr(id)
    }
}
