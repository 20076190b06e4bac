/*
 * Edits a draft of attendance statuses held by `RollCallViewModel`, then saves it or saves and
 * closes the session. Callbacks are wrapped in action objects remembered per view model, so rows
 * receive the same instances across recompositions. Each save result or error appears once in a
 * snackbar and is then acknowledged with `vm.messagesShown`. When `state.closed` becomes true,
 * `onComplete` leaves the screen. Rows are built by index from `draft.records` and pick a
 * side-by-side or stacked layout from the available width.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.LiveRecord
import edu.branevia.gicitc.app.feature.attendance.statusText
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_save
import edu.branevia.gicitc.app.resources.teacher_roll_call
import edu.branevia.gicitc.app.resources.teacher_roll_changed
import edu.branevia.gicitc.app.resources.teacher_roll_read_only
import edu.branevia.gicitc.app.resources.teacher_roll_save_close
import edu.branevia.gicitc.app.resources.teacher_roll_saved
import edu.branevia.gicitc.app.resources.teacher_roll_unmarked_present
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LoadingPage
import edu.branevia.gicitc.app.ui.common.actionErrorText
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Roll call: set each student's status, save, or save and close the session. */
@Composable
fun RollCallScreen(sessionId: Long, onBack: () -> Unit, onComplete: () -> Unit) {
    val vm = koinViewModel<RollCallViewModel> { parametersOf(sessionId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // One remembered instance is shared by every row, so it changes only when the view model does.
    val onStatus = remember(vm) { SetStatusAction(vm) }

    // A session that is already closed on first load completes at once.
    LaunchedEffect(state.closed) { if (state.closed) onComplete() }
    // The error is turned into text during composition, so that text can serve as a key of the
    // effect below.
    val saveError = state.saveError?.let { actionErrorText(it) }
    // The effect restarts when either key changes. Error text wins over the saved count. When both
    // are absent it returns without showing anything or calling `messagesShown`.
    LaunchedEffect(state.savedCount, saveError) {
        val text = saveError ?: state.savedCount?.let { getString(Res.string.teacher_roll_saved, it) } ?: return@LaunchedEffect
        // `showSnackbar` suspends until the snackbar is dismissed or times out, so `messagesShown`
        // runs only after the message has been seen.
        snackbar.showSnackbar(text)
        vm.messagesShown()
    }

    AppScaffold(title = stringResource(Res.string.teacher_roll_call), onBack = onBack, snackbarHostState = snackbar) { pad ->
        val draft = state.draft
        if (draft == null) {
            // Before a draft exists, an error shows with a retry that loads, and otherwise a
            // loading page shows. The `return` ends the scaffold content early.
            state.error?.let { ErrorBanner(it, remember(vm) { LoadAction(vm) }, Modifier.padding(pad)) } ?: LoadingPage(Modifier.padding(pad))
            return@AppScaffold
        }
        BoxWithConstraints(Modifier.fillMaxSize().padding(pad)) {
            // Above 600 dp the status choices sit beside each name. For example, 700 dp is wide
            // and 400 dp stacks them.
            val wide = maxWidth > 600.dp
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Once a draft exists, the retry action is the reload action, not the first load.
                state.error?.let { ErrorBanner(it, remember(vm) { ReloadAction(vm) }) }
                state.session?.let { Text("${it.courseCode} · ${it.courseTitle}", style = MaterialTheme.typography.titleMedium) }
                val counts = draft.counts()
                // Each status and its count are joined with " · ", and the changed-count string is
                // appended last.
                Text(counts.entries.map { (s, n) -> stringResource(statusText(s)) + " " + n }.joinToString(" · ") + " · " +
                    stringResource(Res.string.teacher_roll_changed, draft.changedCount))
                // The read-only warning is hidden while a save is running, so it does not flash
                // during saving.
                if (!state.editable && !state.saving) Text(stringResource(Res.string.teacher_roll_read_only), color = MaterialTheme.colorScheme.error)
                val records = draft.records
                LazyColumn(Modifier.weight(1f)) {
                    // Rows are keyed by `userId`, read through a cast to `LiveRecord`, so the
                    // records must be unique by user. Every row's content type is null.
                    items(
                        count = records.size,
                        key = ItemKeyAt({ (it as LiveRecord).userId }, records),
                        contentType = ItemContentTypeAt(NullContentType, records),
                    ) { index -> RollCallRowContent(records, draft, state.editable, wide, onStatus)(this, index) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                    // Offered whenever the draft is editable, whether or not anything has changed.
                    TextButton(onClick = remember(vm) { MarkUnmarkedPresentAction(vm) }, enabled = state.editable) {
                        Text(stringResource(Res.string.teacher_roll_unmarked_present))
                    }
                    // Plain save needs at least one change. Save-and-close below does not, so a
                    // session can be closed with no edits.
                    OutlinedButton(onClick = { vm.save(close = false) }, enabled = state.editable && draft.changedCount > 0) {
                        Text(stringResource(Res.string.action_save))
                    }
                    Button(onClick = { vm.save(close = true) }, enabled = state.editable) { Text(stringResource(Res.string.teacher_roll_save_close)) }
                }
            }
        }
    }
}

/** One student with the status choices: beside the name when [wide], under it otherwise. */
@Composable
internal fun StudentRollRow(
    record: LiveRecord,
    status: AttendanceStatus,
    changed: Boolean,
    editable: Boolean,
    wide: Boolean,
    onStatus: (AttendanceStatus) -> Unit,
) {
    // Built once and placed in either layout. Changed rows get a leading "• " and the primary
    // colour.
    val name: @Composable () -> Unit = {
        Column {
            Text((if (changed) "• " else "") + record.name, color = if (changed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
            studentSubtitle(record.name, record.nameKm, record.studentId)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // `wide` only moves the status choices. The same `editable` flag and callback reach
    // `StatusSegments` either way.
    if (wide) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { name() }
            StatusSegments(status, editable, onStatus)
        }
    } else {
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            name()
            StatusSegments(status, editable, onStatus)
        }
    }
}
