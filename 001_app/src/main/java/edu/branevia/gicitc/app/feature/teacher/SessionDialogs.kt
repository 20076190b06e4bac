/*
 * Holds two dialogs for one session. The time dialog keeps start and end as "HH:mm" text and
 * parses both on every recomposition. It passes the parsed times, reason, note and `onDismiss` to
 * `vm.changeTime`, so the view model decides when the dialog closes. `busy` and `error` come from
 * the caller. The notes dialog gets its own view model, seeds three fields from the loaded note
 * and saves through `vm.save` with `onSaved`. `reasonText` gives each time-change reason its
 * label.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.TimeChangeReason
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.repo.ClassKeys
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_save
import edu.branevia.gicitc.app.resources.teacher_notes
import edu.branevia.gicitc.app.resources.teacher_notes_last_slide
import edu.branevia.gicitc.app.resources.teacher_notes_next
import edu.branevia.gicitc.app.resources.teacher_notes_points
import edu.branevia.gicitc.app.resources.teacher_notes_previous
import edu.branevia.gicitc.app.resources.teacher_time_change
import edu.branevia.gicitc.app.resources.teacher_time_end
import edu.branevia.gicitc.app.resources.teacher_time_note
import edu.branevia.gicitc.app.resources.teacher_time_restore
import edu.branevia.gicitc.app.resources.teacher_time_start
import edu.branevia.gicitc.app.resources.time_reason_health
import edu.branevia.gicitc.app.resources.time_reason_meeting
import edu.branevia.gicitc.app.resources.time_reason_other
import edu.branevia.gicitc.app.resources.time_reason_personal
import edu.branevia.gicitc.app.resources.time_reason_room
import edu.branevia.gicitc.app.resources.time_reason_traffic
import edu.branevia.gicitc.app.ui.common.actionErrorText
import edu.branevia.gicitc.app.ui.common.errorText
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Move one session's start and end ("HH:mm"), with a reason and a note; the planned time can be restored. */
@Composable
internal fun ChangeTimeDialog(
    session: SessionDto,
    busy: Boolean,
    error: UiError?,
    vm: TeacherSessionsViewModel,
    onDismiss: () -> Unit,
) {
    // Converts an instant to local time with `DateFormats.local`, then to text with
    // `ClassKeys.hhmm`.
    fun hhmm(at: kotlin.time.Instant) = ClassKeys.hhmm(DateFormats.local(at).time)
    // Keyed on `session`: a different session resets all four fields, while recompositions with
    // the same session keep the edits.
    var start by remember(session) { mutableStateOf(hhmm(session.startsAt)) }
    var end by remember(session) { mutableStateOf(hhmm(session.endsAt)) }
    // The reason may be null, and the chips below can also set it back to null.
    var reason by remember(session) { mutableStateOf(session.timeChangeReason) }
    var note by remember(session) { mutableStateOf(session.timeChangeNote.orEmpty()) }
    // Unparsable text or an end not after the start keeps Save off.
    val from = runCatching { LocalTime.parse(start) }.getOrNull()
    // `LocalTime.parse` expects an ISO time, so "09:30" parses and "9:30" fails because the hour
    // needs two digits.
    val to = runCatching { LocalTime.parse(end) }.getOrNull()

    // Save needs both times parsed and the end strictly after the start, so the `!!` in its
    // handler never meets null. For example, 09:00 to 09:00 stays disabled, as does a span across
    // midnight such as 23:00 to 01:00.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.teacher_time_change)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // `take(5)` fits "09:30" exactly, so seconds cannot be typed.
                    OutlinedTextField(start, { start = it.take(5) }, Modifier.width(120.dp), label = { Text(stringResource(Res.string.teacher_time_start)) }, singleLine = true)
                    OutlinedTextField(end, { end = it.take(5) }, Modifier.width(120.dp), label = { Text(stringResource(Res.string.teacher_time_end)) }, singleLine = true)
                }
                // Restore appears only for a changed session and refills both fields from the
                // planned instants. The reason and note are left as they are.
                if (session.timeChanged) {
                    TextButton(onClick = {
                        start = hhmm(session.plannedStartsAt!!)
                        end = hhmm(session.plannedEndsAt!!)
                    }) { Text(stringResource(Res.string.teacher_time_restore)) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Tapping the selected reason clears it, and tapping another selects it
                    // instead. For example, with `TRAFFIC` selected, tapping `TRAFFIC` sets null
                    // and tapping `HEALTH` sets `HEALTH`.
                    TimeChangeReason.entries.forEach { r ->
                        FilterChip(selected = reason == r, onClick = { reason = r.takeIf { reason != it } }, label = { Text(stringResource(reasonText(r))) })
                    }
                }
                // The note is capped at 500 characters, as the mark reason is.
                OutlinedTextField(note, { note = it.take(500) }, Modifier.fillMaxWidth(), label = { Text(stringResource(Res.string.teacher_time_note)) })
                // The save error shows inside the dialog, so a failure leaves it open with the
                // user's input intact.
                error?.let { Text(actionErrorText(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.changeTime(session, from!!, to!!, reason, note, onDismiss) },
                enabled = !busy && from != null && to != null && to > from,
            ) { Text(stringResource(Res.string.action_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
    )
}

/**
 * An exhaustive `when` over the enum, so a new reason will not compile until it is given a label
 * here.
 */
private fun reasonText(reason: TimeChangeReason): StringResource = when (reason) {
    TimeChangeReason.DEPARTMENT_MEETING -> Res.string.time_reason_meeting
    TimeChangeReason.TRAFFIC -> Res.string.time_reason_traffic
    TimeChangeReason.HEALTH -> Res.string.time_reason_health
    TimeChangeReason.PERSONAL -> Res.string.time_reason_personal
    TimeChangeReason.ROOM -> Res.string.time_reason_room
    TimeChangeReason.OTHER -> Res.string.time_reason_other
}

/**
 * The class notes of one session: the previous class's last slide and next points, and this
 * class's three fields. The view model is keyed per session, so each session gets its own.
 */
@Composable
internal fun ClassNotesDialog(session: SessionDto, onDismiss: () -> Unit, onSaved: (kept: Boolean) -> Unit) {
    // `parametersOf` is used only when the view model is first created. A later `SessionDto` with
    // the same id reuses the existing view model and its original parameters.
    val vm = koinViewModel<ClassNotesViewModel>(key = "notes-${session.id}") { parametersOf(session) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Null until the notes load, and the fields start empty until then.
    val note = state.notes?.note
    // Keyed on `note`: when loading finishes, the three fields reset to the loaded values,
    // discarding anything typed while loading.
    var points by remember(note) { mutableStateOf(note?.points.orEmpty()) }
    var lastSlide by remember(note) { mutableStateOf(note?.lastSlide.orEmpty()) }
    var next by remember(note) { mutableStateOf(note?.nextPoints.orEmpty()) }

    // Save needs loaded notes and no load or save in progress. It sends the current text of the
    // three fields together with `onSaved`.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.teacher_notes)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The spinner shows above the fields while loading, and the fields stay editable.
                if (state.loading) CircularProgressIndicator()
                // The previous class's last slide and next points are joined with " · ". When both
                // are absent, the string gets an empty argument.
                state.notes?.previous?.let { p ->
                    Text(
                        stringResource(Res.string.teacher_notes_previous, listOfNotNull(p.lastSlide, p.nextPoints).joinToString(" · ")),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                OutlinedTextField(points, { points = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(Res.string.teacher_notes_points)) }, minLines = 2)
                OutlinedTextField(lastSlide, { lastSlide = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(Res.string.teacher_notes_last_slide)) }, singleLine = true)
                OutlinedTextField(next, { next = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(Res.string.teacher_notes_next)) }, minLines = 2)
                // Load and save errors show here through `errorText`, while the time dialog uses
                // `actionErrorText`.
                state.error?.let { Text(errorText(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.save(points, lastSlide, next, onSaved) }, enabled = !state.loading && !state.saving && state.notes != null) {
                Text(stringResource(Res.string.action_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
    )
}
