/*
 * Compose screens for a student's team sets: a list of sets, and a detail screen for one set where
 * the student can ask to move to another team or cancel a pending request. Both screens take a
 * MyTeamsViewModel from Koin and render its loadable state through LoadableContent. The detail
 * screen picks its set out of that same list by setId rather than loading it separately. Send and
 * cancel go through the view model, whose notice flow the detail screen shows as a snackbar and
 * then clears with noticeShown.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.MyTeamSet
import edu.branevia.gicitc.app.data.api.TeamRequestStatus
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teams_approved
import edu.branevia.gicitc.app.resources.teams_ask
import edu.branevia.gicitc.app.resources.teams_cancel_confirm
import edu.branevia.gicitc.app.resources.teams_cancel_dismiss
import edu.branevia.gicitc.app.resources.teams_cancel_request
import edu.branevia.gicitc.app.resources.teams_cancel_text
import edu.branevia.gicitc.app.resources.teams_change_title
import edu.branevia.gicitc.app.resources.teams_change_to
import edu.branevia.gicitc.app.resources.teams_declined
import edu.branevia.gicitc.app.resources.teams_empty_student
import edu.branevia.gicitc.app.resources.teams_gone
import edu.branevia.gicitc.app.resources.teams_message_label
import edu.branevia.gicitc.app.resources.teams_my_team
import edu.branevia.gicitc.app.resources.teams_no_team_yet
import edu.branevia.gicitc.app.resources.teams_request_cancelled
import edu.branevia.gicitc.app.resources.teams_request_sent
import edu.branevia.gicitc.app.resources.teams_requests_closed
import edu.branevia.gicitc.app.resources.teams_send
import edu.branevia.gicitc.app.resources.teams_teacher_note
import edu.branevia.gicitc.app.resources.teams_title
import edu.branevia.gicitc.app.resources.teams_waiting
import edu.branevia.gicitc.app.resources.teams_waiting_chip
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.StatusChip
import edu.branevia.gicitc.app.ui.common.actionErrorText
import edu.branevia.gicitc.app.ui.common.statusHeader
import edu.branevia.gicitc.app.ui.theme.LocalStatusColors
import org.jetbrains.compose.resources.stringResource

/**
 * The student's team sets and, per set, their team and change request.
 */
@Composable
fun MyTeamsScreen(onBack: () -> Unit, onSet: (Long) -> Unit) {
    // The view model comes from Koin; its state holds the loadable list of sets, and refresh is
    // the retry action for both the page and the header.
    val vm: MyTeamsViewModel = koinViewModel()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least started, so
    // updates pause while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    AppScaffold(stringResource(Res.string.teams_title), onBack = onBack) { pad ->
        LoadableContent(
            state,
            onRetry = { vm.refresh() },
            modifier = Modifier.padding(pad),
        ) { sets ->
            if (sets.isEmpty()) {
                // An empty list gets a message page instead of an empty LazyColumn, so the student
                // sees why nothing is listed.
                MessagePage(
                    icon = Icons.Filled.Groups,
                    message = stringResource(Res.string.teams_empty_student),
                )
            } else {
                LazyColumn {
                    // statusHeader receives the whole state and the same retry callback, on top of
                    // the data that LoadableContent already passed in.
                    statusHeader(state, onRetry = { vm.refresh() })
                    // Rows are keyed by setId so they keep their identity across refreshes; lazy
                    // list keys must be unique, so each setId is expected only once in the list.
                    items(sets, key = { it.setId }) { set ->
                        MyTeamSetRow(set = set, onClick = { onSet(set.setId) })
                    }
                }
            }
        }
    }
}

@Composable
private fun MyTeamSetRow(set: MyTeamSet, onClick: () -> Unit) {
    // Status colours come from the theme composition local; only the late colour and its on-colour
    // are used, for the waiting chip.
    val colors = LocalStatusColors.current
    ListItem(
        headlineContent = { Text(set.title) },
        supportingContent = {
            Column {
                // Null and blank parts are dropped before joining, so courseCode "CS101", a null
                // title and an empty group give just "CS101"; if every part is missing the text is
                // empty.
                val course = listOfNotNull(set.courseCode, set.courseTitle, set.groupName)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(course)
                // The team name is inserted into a format resource; a null myTeam falls back to
                // the no-team text.
                Text(
                    set.myTeam?.let { stringResource(Res.string.teams_my_team, it.name) }
                        ?: stringResource(Res.string.teams_no_team_yet),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The chip depends only on whether pendingRequest is non-null, not on any status
                // field inside it.
                if (set.pendingRequest != null) {
                    StatusChip(stringResource(Res.string.teams_waiting_chip), colors.late, colors.onStatus)
                }
                // The arrow is decorative, so its contentDescription is null; the clickable
                // modifier on the whole ListItem carries the action.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@Composable
fun MyTeamSetScreen(setId: Long, onBack: () -> Unit, onOpenTeam: (Long) -> Unit) {
    // The detail screen asks Koin for the same view model type and reads the full list, then
    // filters it down to setId.
    val vm: MyTeamsViewModel = koinViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // busy disables the ask, cancel and send buttons while a request is in flight.
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Remembered so the snackbar host survives recomposition and can be handed to AppScaffold.
    val snackbar = remember { SnackbarHostState() }
    // asking and confirmCancel drive the two dialogs at the end of this function; they are plain
    // remembered flags, not saved state.
    var asking by remember { mutableStateOf(false) }
    var confirmCancel by remember { mutableStateOf(false) }

    // Show the outcome of a send or cancel as a snackbar, then clear it.
    val notice by vm.notice.collectAsStateWithLifecycle()
    // The strings are resolved here because stringResource is composable and cannot be called
    // inside the LaunchedEffect coroutine.
    val sentMsg = stringResource(Res.string.teams_request_sent)
    val cancelledMsg = stringResource(Res.string.teams_request_cancelled)
    val noticeError = notice?.error?.let { actionErrorText(it) }
    // Keyed on notice: if the notice changes while a snackbar is showing, the running effect is
    // cancelled and restarted with the new value.
    LaunchedEffect(notice) {
        val n = notice ?: return@LaunchedEffect
        snackbar.showSnackbar(
            when {
                // sent is checked before cancelled; with neither flag set, the mapped error text
                // is shown, falling back to an empty string when there is no error.
                n.sent -> sentMsg
                n.cancelled -> cancelledMsg
                else -> noticeError.orEmpty()
            },
        )
        // noticeShown runs only after showSnackbar returns, so a notice whose effect is cancelled
        // early is not cleared by that run.
        vm.noticeShown()
    }

    // Looked up outside LoadableContent for the title and the change dialog; it is null while
    // nothing is loaded or when the set is absent, giving the generic title and no dialog.
    val set = state.data?.firstOrNull { it.setId == setId }

    AppScaffold(
        set?.title ?: stringResource(Res.string.teams_title),
        onBack = onBack,
        snackbarHostState = snackbar,
    ) { pad ->
        LoadableContent(
            state,
            onRetry = { vm.refresh() },
            modifier = Modifier.padding(pad),
        ) { sets ->
            val current = sets.firstOrNull { it.setId == setId }
            // The data is loaded but this setId is not in it.
            if (current == null) {
                // The set is no longer in the student's list.
                MessagePage(Icons.Filled.Groups, stringResource(Res.string.teams_gone))
                // Ends only the content lambda, so the scaffold and the dialogs below still
                // compose.
                return@LoadableContent
            }
            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                statusHeader(state, onRetry = { vm.refresh() })
                // Fixed string keys for the header items cannot collide with the Long team ids
                // used as keys further down.
                item(key = "course") {
                    Text(
                        listOfNotNull(current.courseTitle, current.groupName, current.termName)
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                item(key = "mine") {
                    Text(
                        current.myTeam?.let { stringResource(Res.string.teams_my_team, it.name) }
                            ?: stringResource(Res.string.teams_no_team_yet),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // RequestCard only raises the flags that open the dialogs; the actual view model
                // calls are made from those dialogs.
                item(key = "request") {
                    RequestCard(
                        set = current,
                        busy = busy,
                        onAsk = { asking = true },
                        onCancel = { confirmCancel = true },
                    )
                }
                // Every team in the set is listed, the student's own included, and each opens the
                // team screen by id.
                items(current.teams, key = { it.id }) { team ->
                    ListItem(
                        headlineContent = { Text(team.name) },
                        modifier = Modifier.clickable { onOpenTeam(team.id) },
                    )
                }
            }
        }
    }

    // Requiring a non-null set closes the dialog if the set disappears from the list while it is
    // open.
    if (asking && set != null) {
        // asking is reset only through the callback handed to requestChange, so the dialog stays
        // open until the view model invokes it.
        ChangeTeamDialog(
            set = set,
            busy = busy,
            onDismiss = { asking = false },
            onSend = { teamId, msg ->
                vm.requestChange(setId, teamId, msg) { asking = false }
            },
        )
    }
    if (confirmCancel) {
        // confirmCancel is cleared before cancelRequest, so the dialog closes at once; the outcome
        // arrives later through notice.
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmCancel = false
                    vm.cancelRequest(setId)
                }) { Text(stringResource(Res.string.teams_cancel_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmCancel = false }) {
                    Text(stringResource(Res.string.teams_cancel_dismiss))
                }
            },
            text = { Text(stringResource(Res.string.teams_cancel_text)) },
        )
    }
}

/** The change-request panel: pending / answered status or the ask button. */
@Composable
private fun RequestCard(
    set: MyTeamSet,
    busy: Boolean,
    onAsk: () -> Unit,
    onCancel: () -> Unit,
) {
    // The app language is read here so that request and decision times are formatted for it.
    val lang = LocalAppLanguage.current
    val pending = set.pendingRequest
    // Only an approved or declined myRequest counts as a decision to show; any other status is
    // ignored here.
    val lastDecided = set.myRequest?.takeIf {
        it.status == TeamRequestStatus.APPROVED || it.status == TeamRequestStatus.DECLINED
    }
    // The student can ask only with nothing pending, requests open, and another team to move to:
    // with teams [1] and myTeamId 1 there is none, while a null myTeamId makes every team a
    // target.
    val canAsk = pending == null && set.requestsOpen &&
        set.teams.any { it.id != set.myTeamId }

    // With no pending request, no decision and requests closed, a plain closed notice replaces the
    // card.
    if (pending == null && lastDecided == null && !set.requestsOpen) {
        // Nothing to ask and nothing pending: say why.
        Text(
            stringResource(Res.string.teams_requests_closed),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }

    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when {
                // A pending request takes precedence over any earlier decision.
                pending != null -> {
                    // A missing team name or creation time becomes an empty string inside the
                    // waiting text.
                    Text(
                        stringResource(
                            Res.string.teams_waiting,
                            pending.toTeamName.orEmpty(),
                            pending.createdAt?.let { DateFormats.dateTime(it, lang) }.orEmpty(),
                        ),
                    )
                    // Cancel only opens the confirmation dialog and is disabled while busy.
                    OutlinedButton(onClick = onCancel, enabled = !busy) {
                        Text(stringResource(Res.string.teams_cancel_request))
                    }
                }
                else -> {
                    lastDecided?.let { req ->
                        val resource = if (req.status == TeamRequestStatus.APPROVED) {
                            Res.string.teams_approved
                        } else {
                            Res.string.teams_declined
                        }
                        Text(
                            stringResource(
                                resource,
                                req.decidedAt?.let { DateFormats.dateTime(it, lang) }.orEmpty(),
                            ),
                        )
                        // The teacher note is shown whenever it is non-null, even when blank.
                        req.decisionNote?.let {
                            Text(
                                stringResource(Res.string.teams_teacher_note, it),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // When requests are open but no other team exists, neither the button nor the
                    // closed text is shown.
                    if (canAsk) {
                        Button(onClick = onAsk, enabled = !busy) {
                            Text(stringResource(Res.string.teams_ask))
                        }
                    } else if (!set.requestsOpen) {
                        Text(
                            stringResource(Res.string.teams_requests_closed),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/** Maximum length of the change-request message. */
const val MAX_TEAM_MESSAGE = 500

@Composable
private fun ChangeTeamDialog(
    set: MyTeamSet,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSend: (Long, String) -> Unit,
) {
    // The current team is excluded, so the student cannot request a move to the team they are
    // already in.
    val choices = set.teams.filter { it.id != set.myTeamId }
    // singleOrNull preselects only when exactly one choice exists; with none or several, nothing
    // is selected. The remember has no key, so this initial value is computed once per dialog.
    var toTeamId by remember { mutableStateOf(choices.singleOrNull()?.id) }
    var message by remember { mutableStateOf("") }
    // Send needs a chosen team and a non-blank message, and is disabled while busy.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { toTeamId?.let { onSend(it, message) } },
                enabled = !busy && toTeamId != null && message.isNotBlank(),
            ) { Text(stringResource(Res.string.teams_send)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.teams_cancel_dismiss))
            }
        },
        title = { Text(stringResource(Res.string.teams_change_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    stringResource(Res.string.teams_change_to),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Each row is the selectable target with the RadioButton role, which is why the
                // RadioButton itself has a null onClick.
                choices.forEach { team ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .selectable(
                                selected = toTeamId == team.id,
                                onClick = { toTeamId = team.id },
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = toTeamId == team.id, onClick = null)
                        Text(team.name, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                OutlinedTextField(
                    value = message,
                    onValueChange = { if (it.length <= MAX_TEAM_MESSAGE) message = it },
                    label = { Text(stringResource(Res.string.teams_message_label)) },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        },
    )
}
