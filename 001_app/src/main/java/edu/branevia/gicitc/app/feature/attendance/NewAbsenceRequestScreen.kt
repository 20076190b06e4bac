/*
 * Builds the absence request screen from the state of a Koin-provided view model. The screen picks
 * one of four views in a fixed order of precedence: the sent confirmation, a load error with
 * retry, a loading page, and then the form itself. Every view-model action is wrapped once per
 * view model with remember, so the same callback objects are reused across recompositions. When
 * state.sent becomes non-null, the screen shows how many requests went out, waits 1.5 seconds and
 * calls onBack. SessionChoice draws one checkable session row with its blocking reason and a
 * status chip.
 */
package edu.branevia.gicitc.app.feature.attendance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.RequestableSession
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.absence_full
import edu.branevia.gicitc.app.resources.absence_new_title
import edu.branevia.gicitc.app.resources.absence_no_sessions
import edu.branevia.gicitc.app.resources.absence_reason
import edu.branevia.gicitc.app.resources.absence_send
import edu.branevia.gicitc.app.resources.absence_sent
import edu.branevia.gicitc.app.resources.absence_window
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LoadingPage
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.actionErrorText
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** Pick sessions, give a reason and send one absence request per session. */
@Composable
fun NewAbsenceRequestScreen(onBack: () -> Unit) {
    // State is collected with collectAsStateWithLifecycle, so updates are read only while the
    // lifecycle is at least started.
    val vm = koinViewModel<NewAbsenceRequestViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current
    // Keyed on vm, so the toggle callback stays the same object across recompositions and is
    // rebuilt only for a new view model instance.
    val onToggle = remember(vm) { NewAbsenceToggleAction(vm) }

    // The confirmation stays up briefly, then the screen closes by itself.
    LaunchedEffect(state.sent) {
        // The effect restarts whenever state.sent changes. If the screen leaves composition during
        // the 1 500 ms delay, the coroutine is cancelled and onBack is not called from here.
        if (state.sent != null) {
            delay(1_500)
            onBack()
        }
    }

    AppScaffold(title = stringResource(Res.string.absence_new_title), onBack = onBack) { pad ->
        val sessions = state.sessions
        val sent = state.sent
        // A load error replaces the page only while sessions is still null. An error that arrives
        // after sessions have loaded leaves the form on screen.
        when {
            // The count argument is the number of sent entries, so three sent sessions fill the
            // message with 3.
            sent != null -> MessagePage(message = stringResource(Res.string.absence_sent, sent.size), modifier = Modifier.padding(pad))
            sessions == null && state.loadError != null -> Column(Modifier.padding(pad).padding(16.dp)) {
                // The !! holds because the branch condition has just checked that loadError is
                // non-null.
                ErrorBanner(state.loadError!!, remember(vm) { NewAbsenceLoadAction(vm) })
            }
            sessions == null -> LoadingPage(Modifier.padding(pad))
            else -> Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The window line needs both ends; if either from or to is null it is left out.
                if (sessions.from != null && sessions.to != null) {
                    Text(stringResource(Res.string.absence_window, DateFormats.dateRange(sessions.from, sessions.to, language)))
                }
                val list = sessions.sessions
                // The empty notice does not replace the list. The weighted LazyColumn still takes
                // the remaining height, which keeps the reason field and button at the bottom.
                if (list.isEmpty()) Text(stringResource(Res.string.absence_no_sessions))
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    items(
                        count = list.size,
                        key = NewAbsenceItemKey({ (it as RequestableSession).sessionId }, list),
                        contentType = NewAbsenceItemContentType(NewAbsenceDefaultContentType, list),
                    ) { index -> NewAbsenceItem(list, state, onToggle)(this, index) }
                }
                // Shown in the error colour whenever state.full is set; the form below it stays
                // usable.
                if (state.full) Text(stringResource(Res.string.absence_full), color = MaterialTheme.colorScheme.error)
                // The field is locked only while a send runs. Whether the button can send at all
                // comes separately from state.canSend.
                OutlinedTextField(
                    value = state.reason,
                    onValueChange = remember(vm) { NewAbsenceSetReasonAction(vm) },
                    label = { Text(stringResource(Res.string.absence_reason)) },
                    enabled = !state.sending,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A failed send is shown above the button and is worded through actionErrorText.
                state.sendError?.let { Text(actionErrorText(it), color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = remember(vm) { NewAbsenceSendAction(vm) },
                    enabled = state.canSend,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(Res.string.absence_send)) }
            }
        }
    }
}

/** A checkable session row: course, time, my status, an existing request and why it is blocked. */
@Composable
internal fun SessionChoice(session: RequestableSession, selected: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    val language = LocalAppLanguage.current
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onToggle).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both the checkbox and the whole row call onToggle, and the checkbox ignores the new
        // value it is given. The checked mark therefore always follows selected from the caller.
        Checkbox(checked = selected, onCheckedChange = { onToggle() }, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text("${session.courseCode} · ${session.courseTitle}", style = MaterialTheme.typography.bodyLarge)
            Text(
                DateFormats.date(session.startsAt, language) + " " + DateFormats.timeRange(session.startsAt, session.endsAt, language),
                style = MaterialTheme.typography.bodySmall,
            )
            // The reason a session cannot be requested is shown in the error colour under its date
            // line.
            session.blockedReason?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        }
        // An existing request's status replaces my attendance status. The attendance chip appears
        // only when requestStatus is null, and with neither value no chip is drawn.
        session.requestStatus?.let { AbsenceStatusChip(it) } ?: session.myStatus?.let { AttendanceStatusChip(it) }
    }
}
