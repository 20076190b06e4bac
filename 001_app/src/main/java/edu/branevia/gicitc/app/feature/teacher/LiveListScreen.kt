/*
 * Shows the live roster of one session from a view model built for `sessionId`, and redraws
 * whenever its state flow emits. A search box filters the loaded records on the device. Tapping a
 * row opens a dialog whose save sends a status and reason to `vm.mark`. While the session is open,
 * the extend and end buttons are offered and are disabled while the view model is busy. Once
 * `state.closed` is true they are replaced by a single summary button. `StatusSegments` is shared
 * with the roll call rows, so a change to it changes both screens.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.LiveRecord
import edu.branevia.gicitc.app.feature.attendance.AbsenceStatusChip
import edu.branevia.gicitc.app.feature.attendance.AttendanceStatusChip
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_save
import edu.branevia.gicitc.app.resources.teacher_end_session
import edu.branevia.gicitc.app.resources.teacher_exchange
import edu.branevia.gicitc.app.resources.teacher_extend
import edu.branevia.gicitc.app.resources.teacher_live_title
import edu.branevia.gicitc.app.resources.teacher_mark_reason
import edu.branevia.gicitc.app.resources.teacher_present_of
import edu.branevia.gicitc.app.resources.teacher_search
import edu.branevia.gicitc.app.resources.teacher_summary
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** The session's roster as it fills; a row opens a mark dialog. Extend and close; once closed, the summary. */
@Composable
fun LiveListScreen(sessionId: Long, onBack: () -> Unit, onViewSummary: () -> Unit) {
    // `parametersOf(sessionId)` passes the id to the view model's factory, so this instance serves
    // only this session.
    val vm = koinViewModel<LiveListViewModel> { parametersOf(sessionId) }
    // `collectAsStateWithLifecycle` stops collecting while the screen's lifecycle is below started
    // and resumes when it returns.
    val state by vm.state.collectAsStateWithLifecycle()
    // `rememberSaveable` keeps the search text across configuration changes. The dialog target
    // below uses plain `remember`, so an open dialog does not survive them.
    var query by rememberSaveable { mutableStateOf("") }
    // Non-null means the mark dialog is showing for that record. A row tap sets it, and dismiss or
    // save sets it back to null.
    var marking by remember { mutableStateOf<LiveRecord?>(null) }
    // `live` is null until the first load. Every use below goes through `?.`, so the header and
    // the list stay empty until then.
    val live = state.live

    AppScaffold(title = stringResource(Res.string.teacher_live_title), onBack = onBack) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The banner's retry action calls `refreshNow` on the same view model.
            state.error?.let { ErrorBanner(it, vm::refreshNow) }
            live?.session?.let { s ->
                Text("${s.courseCode} · ${s.courseTitle}", style = MaterialTheme.typography.titleMedium)
                // Late students count as present here. For example, 12 present and 3 late out of
                // 30 pass 15 and 30 to the string.
                Text(stringResource(Res.string.teacher_present_of, s.presentCount + s.lateCount, s.studentCount))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // `closed` swaps the controls, so a closed session can no longer be extended or
                // ended from this screen.
                if (state.closed) {
                    Button(onClick = onViewSummary) { Text(stringResource(Res.string.teacher_summary)) }
                } else {
                    // The 5 is passed both to `vm.extend` and to the label, so the two must be
                    // changed together.
                    OutlinedButton(onClick = { vm.extend(5) }, enabled = !state.busy) { Text(stringResource(Res.string.teacher_extend, 5)) }
                    // The session ends at once, with no confirmation dialog here.
                    OutlinedButton(onClick = vm::close, enabled = !state.busy) { Text(stringResource(Res.string.teacher_end_session)) }
                }
            }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(Res.string.teacher_search)) }, singleLine = true)
            // `weight(1f)` gives the list whatever height is left in the `Column`, keeping the
            // field and buttons above it on screen.
            LazyColumn(Modifier.weight(1f)) {
                // The filter reruns on every recomposition against the current records. Keying by
                // `userId` keeps each row's identity when records are added or reordered. A
                // duplicate `userId` makes `LazyColumn` throw, because keys must be unique.
                items(live?.records.orEmpty().filter { matchesStudent(it, query) }, key = { it.userId }) { record ->
                    LiveRow(record, Modifier.clickable { marking = record })
                    HorizontalDivider()
                }
            }
        }
    }

    // The dialog sits outside the scaffold, so it covers the whole screen. Save clears `marking`
    // first, then marks using the record captured at tap time, not any copy that arrived in a
    // later refresh.
    marking?.let { record -> MarkDialog(record, onDismiss = { marking = null }) { status, reason -> marking = null; vm.mark(record, status, reason) } }
}

/** Name and subtitle, check-in time and method, exchange tag and a request badge, then the status. */
@Composable
internal fun LiveRow(record: LiveRecord, modifier: Modifier = Modifier) {
    // The current app language picks the format of the check-in time below.
    val language = LocalAppLanguage.current
    Row(modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(record.name, style = MaterialTheme.typography.bodyLarge)
            // `listOfNotNull` drops the parts that are absent. For example, no subtitle, a
            // check-in at 09:05, no method and `exchange` true without a home institution give
            // "09:05 · " plus the exchange text. A home institution, when present, replaces the
            // exchange tag.
            val detail = listOfNotNull(
                studentSubtitle(record.name, record.nameKm, record.studentId),
                record.checkedInAt?.let { DateFormats.time(it, language) },
                record.method?.name,
                record.homeInstitution ?: if (record.exchange) stringResource(Res.string.teacher_exchange) else null,
                record.note,
            )
            // When every part is absent, the second line is left out entirely.
            if (detail.isNotEmpty()) Text(detail.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
        // The request chip appears only when the record carries an absence request, and it sits
        // before the status chip.
        record.absenceRequest?.let { AbsenceStatusChip(it) }
        AttendanceStatusChip(record.status)
    }
}

/** Marks one student by hand: a status and an optional reason. */
@Composable
private fun MarkDialog(record: LiveRecord, onDismiss: () -> Unit, onMark: (AttendanceStatus, String) -> Unit) {
    // With no `remember` key, the initial status is taken when the dialog enters composition. The
    // dialog leaves composition when `marking` becomes null, so each opening starts from the
    // record's current status.
    var status by remember { mutableStateOf(record.status) }
    var reason by remember { mutableStateOf("") }
    // Save stays disabled while the status is `NONE`, and the reason may be empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(record.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusSegments(status, enabled = true) { status = it }
                // `take(500)` caps the reason at 500 characters, so pasted longer text is cut.
                OutlinedTextField(reason, { reason = it.take(500) }, Modifier.fillMaxWidth(), label = { Text(stringResource(Res.string.teacher_mark_reason)) })
            }
        },
        confirmButton = { TextButton(onClick = { onMark(status, reason) }, enabled = status != AttendanceStatus.NONE) { Text(stringResource(Res.string.action_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
    )
}

/** P / L / A / E choices; the chosen one is highlighted. */
@Composable
internal fun StatusSegments(status: AttendanceStatus, enabled: Boolean, onStatus: (AttendanceStatus) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only these four statuses are offered, in this fixed order, so `NONE` can never be
        // picked. Each label is the first letter of the enum name, for example `PRESENT` shows
        // "P", and it is not translated.
        listOf(AttendanceStatus.PRESENT, AttendanceStatus.LATE, AttendanceStatus.ABSENT, AttendanceStatus.EXCUSED).forEach { s ->
            FilterChip(selected = status == s, onClick = { onStatus(s) }, enabled = enabled, label = { Text(s.name.take(1)) })
        }
    }
}
