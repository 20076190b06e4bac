/*
 * Renders and drives one team set's board through TeamBoardViewModel, which is built from
 * offeringId and setId. The view model exposes the loaded board, the selected student, a busy flag
 * and a one-shot notice. The screen reads these, turns taps into view-model calls, and keeps a
 * single local BoardDialog value that decides which dialog, if any, is drawn outside the list.
 * Every dialog sets that value back to null when it closes or acts. The notice is cleared with
 * noticeShown after its snackbar. List keys carry prefixes, so requests, profile requests and
 * teams can share ids without clashing.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.TeamBoard
import edu.branevia.gicitc.app.data.api.TeamProfileRequest
import edu.branevia.gicitc.app.data.api.TeamRequest
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_delete
import edu.branevia.gicitc.app.resources.teams_approve
import edu.branevia.gicitc.app.resources.teams_auto_release
import edu.branevia.gicitc.app.resources.teams_clear
import edu.branevia.gicitc.app.resources.teams_decline
import edu.branevia.gicitc.app.resources.teams_delete_set
import edu.branevia.gicitc.app.resources.teams_edit
import edu.branevia.gicitc.app.resources.teams_edit_day
import edu.branevia.gicitc.app.resources.teams_edit_time
import edu.branevia.gicitc.app.resources.teams_edit_until
import edu.branevia.gicitc.app.resources.teams_make_representative
import edu.branevia.gicitc.app.resources.teams_move_to
import edu.branevia.gicitc.app.resources.teams_note
import edu.branevia.gicitc.app.resources.teams_off
import edu.branevia.gicitc.app.resources.teams_on
import edu.branevia.gicitc.app.resources.teams_pick_representatives
import edu.branevia.gicitc.app.resources.teams_profile_requested
import edu.branevia.gicitc.app.resources.teams_progress_day
import edu.branevia.gicitc.app.resources.teams_public_pages
import edu.branevia.gicitc.app.resources.teams_published
import edu.branevia.gicitc.app.resources.teams_request_line
import edu.branevia.gicitc.app.resources.teams_requests_open
import edu.branevia.gicitc.app.resources.teams_settings
import edu.branevia.gicitc.app.resources.teams_unassign
import edu.branevia.gicitc.app.resources.teams_unassigned
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.SectionTitle
import edu.branevia.gicitc.app.ui.common.actionErrorText
import edu.branevia.gicitc.app.ui.common.statusHeader
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Which dialog of the board is open. */
private sealed interface BoardDialog {
    /**
     * Holds the change request being decided, so the dialog's result can be sent back to approve
     * or decline with it.
     */
    data class Change(val request: TeamRequest) : BoardDialog
    /**
     * Holds the profile request being decided, which is passed back to decideProfile together with
     * the choice and note.
     */
    data class Profile(val request: TeamProfileRequest) : BoardDialog
    /**
     * These dialogs carry no payload; they are given the current board when drawn.
     */
    data object Edits : BoardDialog
    data object Progress : BoardDialog
    data object Delete : BoardDialog
}

/**
 * A team set's board: tap a student to select them, tap one of another team to swap the two, or
 * move the selection with the bar; answer requests; and set the set's switches.
 */
@Composable
fun TeamBoardScreen(offeringId: Long, setId: Long, onBack: () -> Unit, onOpenPage: (Long) -> Unit) {
    val vm = koinViewModel<TeamBoardViewModel> { parametersOf(offeringId, setId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val selected by vm.selected.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Only one dialog can be open at a time; null means none is shown.
    var dialog by remember { mutableStateOf<BoardDialog?>(null) }
    // Resolved during composition and read by the effect below.
    val noticeError = notice?.error?.let { actionErrorText(it) }
    LaunchedEffect(notice) {
        val n = notice ?: return@LaunchedEffect
        // A notice with done text shows that resource string, loaded with the suspending getString
        // inside the effect. Otherwise it shows the error text, or an empty string when there is
        // none.
        snackbar.showSnackbar(n.done?.let { getString(it.text) } ?: noticeError.orEmpty())
        // Runs only after the snackbar is dismissed, because showSnackbar suspends until then; a
        // new notice cancels and restarts the effect.
        vm.noticeShown()
    }
    // May be null before the first load. The title then falls back to the settings label, and the
    // Edits and Progress dialogs receive null.
    val board = state.data
    AppScaffold(board?.title ?: stringResource(Res.string.teams_settings), onBack, snackbarHostState = snackbar) { pad ->
        LoadableContent(state, vm::refresh, Modifier.padding(pad)) { b ->
            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                statusHeader(state, vm::refresh)
                // Single items use fixed string keys. The settings card opens dialogs by setting
                // the local dialog value.
                item(key = "settings") { Settings(b, busy, vm) { dialog = it } }
                // The selection bar is in the list only while a student is selected.
                selected?.let { userId -> item(key = "selection") { SelectionBar(b, userId, busy, vm) } }
                // Prefixes keep keys unique across the lists: request 5 and team 5 become "r5" and
                // "t5".
                items(b.requests, key = { "r" + it.id }) { r -> RequestRow(r) { dialog = BoardDialog.Change(r) } }
                items(b.profileRequests, key = { "p" + it.id }) { r -> ProfileRow(r) { dialog = BoardDialog.Profile(r) } }
                items(b.teams, key = { "t" + it.id }) { team ->
                    TeamCard(
                        team,
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        selected = selected,
                        onStudent = vm::tap,
                        footer = { TeamPageButton(team.id, onOpenPage) },
                    )
                }
                // Unassigned students get their own card with NoTeamColours and no page button,
                // but the same selection and tap handling as the teams.
                item(key = "unassigned") {
                    TeamCard(
                        stringResource(Res.string.teams_unassigned), NoTeamColours, b.unassigned,
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp), selected = selected, onStudent = vm::tap,
                    )
                }
            }
        }
    }
    // Drawn outside LoadableContent, so a dialog does not depend on the list's loaded state to be
    // shown.
    when (val d = dialog) {
        is BoardDialog.Change -> Decision(d.request.message, { dialog = null }) { approve, note ->
            if (approve) vm.approve(d.request, note) else vm.decline(d.request, note)
            dialog = null
        }
        is BoardDialog.Profile -> Decision(listOfNotNull(d.request.name, d.request.message).joinToString("\n"), { dialog = null }) { approve, note ->
            vm.decideProfile(d.request, approve, note)
            dialog = null
        }
        // Both dialogs prefill from the possibly null board, and both close themselves after
        // calling the view model.
        BoardDialog.Edits -> EditsDialog(board, { dialog = null }) { day, time -> vm.setMemberEdits(day, time); dialog = null }
        BoardDialog.Progress -> ProgressDialog(board, { dialog = null }) { weekday, auto -> vm.setProgress(weekday, auto); dialog = null }
        BoardDialog.Delete -> AlertDialog(
            onDismissRequest = { dialog = null },
            text = { Text(stringResource(Res.string.teams_delete_set)) },
            confirmButton = { TextButton(onClick = { dialog = null; vm.delete(onBack) }) { Text(stringResource(Res.string.action_delete)) } },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text(stringResource(Res.string.action_cancel)) } },
        )
        null -> {}
    }
}

@Composable
private fun Settings(b: TeamBoard, busy: Boolean, vm: TeamBoardViewModel, open: (BoardDialog) -> Unit) {
    val language = LocalAppLanguage.current
    Card(Modifier.fillMaxWidth().padding(16.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(listOfNotNull(b.courseCode, b.groupName, b.termName).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Both switches are disabled while busy, and flipping one passes the new value
            // straight to the view model.
            Toggle(stringResource(Res.string.teams_published), b.published, !busy, vm::setPublished)
            Toggle(stringResource(Res.string.teams_requests_open), b.requestsOpen, !busy, vm::setRequestsOpen)
            // The board does not say whether pages are public, so both ways are offered.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(Res.string.teams_public_pages), Modifier.weight(1f))
                TextButton(onClick = { vm.setPublicPages(true) }, enabled = !busy) { Text(stringResource(Res.string.teams_on)) }
                TextButton(onClick = { vm.setPublicPages(false) }, enabled = !busy) { Text(stringResource(Res.string.teams_off)) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The limit is formatted as a date and time in the app language, or shown as a
                // dash when unset.
                Text(stringResource(Res.string.teams_edit_until, b.membersEditUntil?.let { DateFormats.dateTime(it, language) } ?: "—"), Modifier.weight(1f))
                TextButton(onClick = { open(BoardDialog.Edits) }, enabled = !busy) { Text(stringResource(Res.string.teams_edit)) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weekday is shown as a number in the app language, or as a dash when unset.
                Text(stringResource(Res.string.teams_progress_day, b.progressWeekday?.let { DateFormats.number(it, language) } ?: "—"), Modifier.weight(1f))
                TextButton(onClick = { open(BoardDialog.Progress) }, enabled = !busy) { Text(stringResource(Res.string.teams_edit)) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons are disabled while busy; delete only opens the confirmation dialog.
                OutlinedButton(onClick = vm::pickRepresentatives, enabled = !busy) { Text(stringResource(Res.string.teams_pick_representatives)) }
                OutlinedButton(onClick = { open(BoardDialog.Delete) }, enabled = !busy) { Text(stringResource(Res.string.teams_delete_set)) }
            }
        }
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, enabled: Boolean, set: (Boolean) -> Unit) {
    // The label takes the spare width, so the switch sits at the row's end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(on, set, enabled = enabled)
    }
}

/** What to do with the selected student: move them, take them out, or make them representative. */
@Composable
private fun SelectionBar(b: TeamBoard, userId: Long, busy: Boolean, vm: TeamBoardViewModel) {
    // The name is looked up among all team members and the unassigned students; if the selected id
    // is in none of them, the bar shows an empty name.
    val name = (b.teams.flatMap { it.members } + b.unassigned).firstOrNull { it.userId == userId }?.name.orEmpty()
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(Res.string.teams_move_to, name), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only teams the student is not already in get a move button: with teams A, B and
                // C and the student in B, the buttons are A and C, followed by unassign.
                b.teams.filter { t -> t.members.none { it.userId == userId } }.forEach { t ->
                    OutlinedButton(onClick = { vm.moveSelected(t.id) }, enabled = !busy) { Text(t.name) }
                }
                OutlinedButton(onClick = { vm.moveSelected(null) }, enabled = !busy) { Text(stringResource(Res.string.teams_unassign)) }
                OutlinedButton(onClick = vm::makeSelectedRepresentative, enabled = !busy) { Text(stringResource(Res.string.teams_make_representative)) }
                // Clear has no busy check, unlike the buttons beside it.
                TextButton(onClick = vm::clearSelection) { Text(stringResource(Res.string.teams_clear)) }
            }
        }
    }
}

@Composable
private fun RequestRow(r: TeamRequest, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A missing source team shows a dash, while a missing student name or target team
            // shows nothing.
            Text(stringResource(Res.string.teams_request_line, r.studentName.orEmpty(), r.fromTeamName ?: "—", r.toTeamName.orEmpty()))
            Text(r.message, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onOpen) { Text(stringResource(Res.string.teams_approve) + " / " + stringResource(Res.string.teams_decline)) }
    }
}

@Composable
private fun ProfileRow(r: TeamProfileRequest, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The requested name is shown, or the logo address when there is no name.
        Text(stringResource(Res.string.teams_profile_requested, r.teamName.orEmpty(), r.name ?: r.logoUrl.orEmpty()), Modifier.weight(1f))
        TextButton(onClick = onOpen) { Text(stringResource(Res.string.teams_approve) + " / " + stringResource(Res.string.teams_decline)) }
    }
}

/** Approve or decline, with an optional note to the student. */
@Composable
private fun Decision(text: String, close: () -> Unit, decide: (Boolean, String) -> Unit) {
    // The note lives only while the dialog is shown, so it starts empty each time the dialog
    // opens.
    val note = remember { mutableStateOf("") }
    // Dismissing by tapping outside calls close and decides nothing; only the two buttons decide.
    AlertDialog(
        onDismissRequest = close,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text)
                Field(stringResource(Res.string.teams_note), note, 2)
            }
        },
        confirmButton = { TextButton(onClick = { decide(true, note.value) }) { Text(stringResource(Res.string.teams_approve)) } },
        dismissButton = { TextButton(onClick = { decide(false, note.value) }) { Text(stringResource(Res.string.teams_decline)) } },
    )
}

@Composable
private fun EditsDialog(b: TeamBoard?, close: () -> Unit, save: (LocalDate?, String) -> Unit) {
    // Opens on the current limit, as a blank day saves "no limit".
    val until = b?.membersEditUntil?.let { DateFormats.local(it) }
    // The day field holds the ISO form of the date, which LocalDate.parse reads back, and is blank
    // when there is no limit. These remember calls have no keys, so they fill once each time the
    // dialog opens.
    val day = remember { mutableStateOf(until?.date?.toString().orEmpty()) }
    // Hour and minute are zero-padded, so 9:05 shows as "09:05"; with no limit, the time starts at
    // "23:59".
    val time = remember { mutableStateOf(until?.let { "%02d:%02d".format(it.hour, it.minute) } ?: "23:59") }
    // parsed is null both for a blank day and for text that LocalDate.parse rejects, because
    // runCatching catches the exception.
    val parsed = day.value.trim().takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // Saving is allowed for a blank day or one that parses, so rejected text cannot be saved as if
    // it were blank. The time text is only trimmed here.
    FormDialog(stringResource(Res.string.teams_edit), close, { save(parsed, time.value.trim()) }, canSave = day.value.isBlank() || parsed != null) {
        Field(stringResource(Res.string.teams_edit_day), day)
        Field(stringResource(Res.string.teams_edit_time), time)
    }
}

@Composable
private fun ProgressDialog(b: TeamBoard?, close: () -> Unit, save: (Int?, Boolean) -> Unit) {
    // Prefilled from the board's weekday and auto-release flag, or blank and off when the board is
    // null.
    val weekday = remember { mutableStateOf(b?.progressWeekday?.toString().orEmpty()) }
    val auto = remember { mutableStateOf(b?.progressAutoRelease ?: false) }
    val day = weekday.value.trim().toIntOrNull()
    // Saving needs a blank field or a whole number from 1 to 7: "8" or "x" keep it disabled, blank
    // saves null, and "3" saves 3. The title repeats the text as typed.
    FormDialog(stringResource(Res.string.teams_progress_day, weekday.value), close, { save(day, auto.value) }, canSave = weekday.value.isBlank() || day in 1..7) {
        // The field label puts the range text where the day number would go.
        Field(stringResource(Res.string.teams_progress_day, "1–7"), weekday)
        Tick(stringResource(Res.string.teams_auto_release), auto)
    }
}
