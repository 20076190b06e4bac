/*
 * Shows the proctoring events of one exam attempt and lets the user contest them. ExamEventsScreen
 * reads loading, list, error and sending state from a view model built for the exam id. It picks
 * an error notice, a spinner, an empty message or a lazy list of EventCard rows. Two remembered
 * state holders (the event being contested and the draft message) are shared between the list rows
 * and the contest dialog. Picking a contested event opens an AlertDialog that sends the text
 * through vm.contest and blocks closing while a send is in flight.
 */
package edu.branevia.gicitc.app.feature.exams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.ExamEvent
import edu.branevia.gicitc.app.data.api.ExamEventKind
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_retry
import edu.branevia.gicitc.app.resources.exams_action_contest
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.exams_contest_message
import edu.branevia.gicitc.app.resources.exams_contest_send
import edu.branevia.gicitc.app.resources.exams_contest_title
import edu.branevia.gicitc.app.resources.exams_event_cheating
import edu.branevia.gicitc.app.resources.exams_event_contested
import edu.branevia.gicitc.app.resources.exams_event_no_problem
import edu.branevia.gicitc.app.resources.exams_event_pending
import edu.branevia.gicitc.app.resources.exams_event_photo
import edu.branevia.gicitc.app.resources.exams_event_question
import edu.branevia.gicitc.app.resources.exams_events_none
import edu.branevia.gicitc.app.resources.exams_events_title
import edu.branevia.gicitc.app.resources.exams_kind_different_person
import edu.branevia.gicitc.app.resources.exams_kind_camera_blocked
import edu.branevia.gicitc.app.resources.exams_kind_left_app
import edu.branevia.gicitc.app.resources.exams_kind_looking_away
import edu.branevia.gicitc.app.resources.exams_kind_no_face
import edu.branevia.gicitc.app.resources.exams_kind_other
import edu.branevia.gicitc.app.resources.exams_kind_other_face
import edu.branevia.gicitc.app.resources.exams_kind_person_behind
import edu.branevia.gicitc.app.resources.exams_kind_phone
import edu.branevia.gicitc.app.resources.exams_kind_screen_recording
import edu.branevia.gicitc.app.resources.exams_kind_screenshot
import edu.branevia.gicitc.app.resources.exams_kind_second_screen
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadingPage
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.NoticePage
import edu.branevia.gicitc.app.ui.common.actionErrorText
import edu.branevia.gicitc.app.ui.common.errorText
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Human label for a proctoring event kind. */
@Composable
fun examEventKindText(kind: ExamEventKind): String = stringResource(
    when (kind) {
        // The when is an expression over an enum, so it must cover every constant: adding an
        // ExamEventKind value without a branch here stops the build instead of falling through to
        // a default label.
        ExamEventKind.NO_FACE -> Res.string.exams_kind_no_face
        ExamEventKind.DIFFERENT_PERSON -> Res.string.exams_kind_different_person
        ExamEventKind.OTHER_FACE -> Res.string.exams_kind_other_face
        ExamEventKind.PERSON_BEHIND -> Res.string.exams_kind_person_behind
        ExamEventKind.PHONE -> Res.string.exams_kind_phone
        ExamEventKind.LOOKING_AWAY -> Res.string.exams_kind_looking_away
        ExamEventKind.CAMERA_BLOCKED -> Res.string.exams_kind_camera_blocked
        ExamEventKind.LEFT_APP -> Res.string.exams_kind_left_app
        ExamEventKind.SCREENSHOT -> Res.string.exams_kind_screenshot
        ExamEventKind.SCREEN_RECORDING -> Res.string.exams_kind_screen_recording
        ExamEventKind.SECOND_SCREEN -> Res.string.exams_kind_second_screen
        ExamEventKind.OTHER -> Res.string.exams_kind_other
    },
)

/** Longest contest message the text field accepts. */
const val MAX_CONTEST_MESSAGE = 500

/**
 * The event timeline for a proctored attempt: each recorded event with the
 * evidence photo and, when contestable, a button to contest it with a free-text
 * message.
 */
@Composable
fun ExamEventsScreen(examId: Long, onBack: () -> Unit) {
    // The exam id is handed to the view model's construction through Koin parameters, so the state
    // it exposes is for this exam.
    val vm = koinViewModel<ExamEventsViewModel> { parametersOf(examId) }
    // Collection pauses while the lifecycle is below STARTED, and the last value is kept for
    // recomposition.
    val state by vm.state.collectAsStateWithLifecycle()
    // The holders are kept as objects as well as delegated vars, so the same instances can be
    // handed to the row content built by ExamEventItem, while this function reads and writes them
    // directly; remember keeps them across recompositions.
    val contestingState = remember { mutableStateOf<ExamEvent?>(null) }
    val messageState = remember { mutableStateOf("") }
    var contesting by contestingState
    var message by messageState

    AppScaffold(stringResource(Res.string.exams_events_title), onBack) { padding ->
        val events = state.events
        val error = state.error
        // Branch order matters: the error notice appears only while no list has ever loaded; once
        // events exist, a later error still shows the list. A null list means loading, which is
        // different from an empty list.
        when {
            // The retry action is remembered per view model, so the same instance is passed on
            // every recomposition.
            events == null && error != null -> NoticePage(
                errorText(error),
                null,
                actionLabel = stringResource(Res.string.action_retry),
                onAction = remember(vm) { LoadEventsAction(vm) },
                modifier = Modifier.padding(padding),
            )

            events == null -> LoadingPage(Modifier.padding(padding))

            events.isEmpty() -> Column(Modifier.padding(padding)) {
                MessagePage(
                    icon = Icons.Filled.Quiz,
                    message = stringResource(Res.string.exams_events_none),
                )
            }

            else -> LazyColumn(
                modifier = Modifier.padding(padding),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A fixed header item ahead of the events; its string key keeps it stable as
                // events change.
                item(key = "lead") {
                    Text(
                        stringResource(Res.string.exams_events_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Rows are keyed by event id, so items keep their identity when the list reloads.
                // Each row's content comes from ExamEventItem with the list, the view model and
                // both shared state holders.
                items(events.size, key = ItemKeyAt({ (it as ExamEvent).id }, events), contentType = ItemContentTypeAt(NullContentType, events)) { index ->
                    ExamEventItem(events, vm, messageState, contestingState)(this, index)
                }
            }
        }
    }

    // The dialog sits outside the scaffold and is shown whenever an event is set for contesting;
    // clearing contesting anywhere closes it.
    contesting?.let { event ->
        AlertDialog(
            onDismissRequest = {
                if (!state.sending) {
                    contesting = null
                    vm.contestErrorShown()
                }
            },
            title = { Text(stringResource(Res.string.exams_contest_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An edit that would go past MAX_CONTEST_MESSAGE is dropped whole, not cut
                    // down: with 498 characters, pasting 5 more gives 503, so the field stays at
                    // 498.
                    OutlinedTextField(
                        value = message,
                        onValueChange = {
                            if (it.length <= MAX_CONTEST_MESSAGE) message = it
                        },
                        label = { Text(stringResource(Res.string.exams_contest_message)) },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3,
                    )
                    // Shows the contest error inside the dialog, so a failed send leaves the draft
                    // in place for another try.
                    state.contestError?.let { err ->
                        Text(
                            actionErrorText(err),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.contest(event, message) {
                            contesting = null
                            vm.contestErrorShown()
                        }
                    },
                    enabled = message.isNotBlank() && !state.sending,
                ) { Text(stringResource(Res.string.exams_contest_send)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        contesting = null
                        vm.contestErrorShown()
                    },
                    enabled = !state.sending,
                ) { Text(stringResource(Res.string.action_cancel)) }
            },
        )
    }
}

/**
 * One event as a card: kind title, a meta line, optional photo, verdict line, any earlier contest
 * message and a contest button. The caller supplies the photo URL and the contest action.
 */
@Composable
internal fun EventCard(event: ExamEvent, photoUrl: String?, onContest: () -> Unit) {
    // The app language from the composition is used to format the timestamp and the question
    // number.
    val language = LocalAppLanguage.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(examEventKindText(event.kind), style = MaterialTheme.typography.titleMedium)
            // Only the present parts are joined with " · ". With no timestamp, no question and a
            // blank detail, the list is empty, so meta is an empty string and an empty Text is
            // still drawn.
            val meta = listOfNotNull(
                event.at?.let { DateFormats.dateTime(it, language) },
                event.question?.let {
                    stringResource(Res.string.exams_event_question, DateFormats.number(it, language))
                },
                event.detail?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            Text(
                meta,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The image only appears when a URL is given; Fit with a 280dp height cap shows the
            // whole photo without cropping.
            if (photoUrl != null) {
                AsyncImage(
                    model = photoUrl,
                    contentDescription = stringResource(Res.string.exams_event_photo),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
            // cleared is checked first, so an event with both cleared and cheating set shows the
            // no-problem text.
            val verdict = when {
                event.cleared -> stringResource(Res.string.exams_event_no_problem)
                event.cheating -> stringResource(Res.string.exams_event_cheating)
                else -> stringResource(Res.string.exams_event_pending)
            }
            // A blank decision note is left out, so the line is just the verdict.
            val verdictLine = listOfNotNull(verdict, event.decisionNote?.takeIf { it.isNotBlank() })
                .joinToString(" ")
            Text(
                verdictLine,
                style = MaterialTheme.typography.bodyMedium,
                color = if (event.cheating) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
            // The earlier contest text appears only when both contestedAt and contestMessage are
            // present.
            event.contestMessage?.takeIf { event.contestedAt != null }?.let {
                Text(
                    stringResource(Res.string.exams_event_contested, it),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The button shows for every event that is not cleared, including ones already
            // contested or marked as cheating.
            if (!event.cleared) {
                OutlinedButton(onClick = onContest) {
                    Text(stringResource(Res.string.exams_action_contest))
                }
            }
        }
    }
}
