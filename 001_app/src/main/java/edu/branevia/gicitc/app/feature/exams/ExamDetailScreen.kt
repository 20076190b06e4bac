package edu.branevia.gicitc.app.feature.exams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.Exam
import edu.branevia.gicitc.app.data.api.ExamStatus
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.exams_cannot_proctor
import edu.branevia.gicitc.app.resources.exams_continue
import edu.branevia.gicitc.app.resources.exams_events
import edu.branevia.gicitc.app.resources.exams_length
import edu.branevia.gicitc.app.resources.exams_max_score
import edu.branevia.gicitc.app.resources.exams_not_found
import edu.branevia.gicitc.app.resources.exams_proctored
import edu.branevia.gicitc.app.resources.exams_room
import edu.branevia.gicitc.app.resources.exams_score
import edu.branevia.gicitc.app.resources.exams_seat
import edu.branevia.gicitc.app.resources.exams_start
import edu.branevia.gicitc.app.resources.exams_start_photo_note
import edu.branevia.gicitc.app.resources.exams_submitted_at
import edu.branevia.gicitc.app.resources.exams_title
import edu.branevia.gicitc.app.resources.exams_window
import edu.branevia.gicitc.app.feature.results.plain
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.data.api.UiError
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/**
 * One exam from the student's list (there is no per-exam call): what it is, when, how it is
 * monitored, and the way into the paper while it is open.
 */
@Composable
fun ExamDetailScreen(
    examId: Long,
    onBack: () -> Unit,
    onOpenPaper: (Long) -> Unit,
    onOpenEvents: (Long) -> Unit,
) {
    val vm = koinViewModel<ExamsViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    val exam = state.data?.firstOrNull { it.id == examId }
    // The list's ticking clock, so the status moves over the window's bounds while shown.
    val now by produceState(Clock.System.now()) {
        while (true) {
            delay(TICK)
            value = Clock.System.now()
        }
    }
    AppScaffold(exam?.title ?: stringResource(Res.string.exams_title), onBack) { padding ->
        LoadableContent(state, remember(vm) { ExamDetailRetryRefresh(vm) }, Modifier.padding(padding)) {
            if (exam == null) {
                MessagePage(icon = Icons.Filled.Quiz, message = stringResource(Res.string.exams_not_found))
            } else {
                ExamDetail(exam, now, vm.canProctor, state.error, remember(vm) { ExamDetailRefresh(vm) }, onOpenPaper, onOpenEvents)
            }
        }
    }
}

@Composable
private fun ExamDetail(
    exam: Exam,
    now: Instant,
    canProctor: Boolean,
    error: UiError?,
    onRefresh: () -> Unit,
    onOpenPaper: (Long) -> Unit,
    onOpenEvents: (Long) -> Unit,
) {
    val language = LocalAppLanguage.current
    val status = exam.statusAt(now)
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A failed refresh over the cached list.
        error?.let { ErrorBanner(it, onRefresh) }
        Text(exam.title, style = MaterialTheme.typography.headlineSmall)
        Text(listOfNotNull(exam.courseCode, exam.courseTitle, exam.groupName).filter { it.isNotBlank() }.joinToString(" · "))
        ExamStatusChip(status)
        exam.instructions?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        if (exam.opensAt != null && exam.closesAt != null) {
            Text(stringResource(Res.string.exams_window, DateFormats.dateTime(exam.opensAt, language), DateFormats.dateTime(exam.closesAt, language)))
        }
        Text(stringResource(Res.string.exams_length, DateFormats.number(exam.durationMinutes, language), DateFormats.number(exam.questionCount, language)))
        Text(stringResource(Res.string.exams_max_score, DateFormats.number(plain(exam.maxScore), language)))
        exam.room?.let { Text(stringResource(Res.string.exams_room, it)) }
        exam.seat?.let { Text(stringResource(Res.string.exams_seat, it)) }
        if (exam.proctored) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(Res.string.exams_proctored))
                    if (exam.startPhoto) Text(stringResource(Res.string.exams_start_photo_note))
                    // Off Windows the app cannot lock the desktop down or watch the camera.
                    if (!canProctor) Text(stringResource(Res.string.exams_cannot_proctor), color = MaterialTheme.colorScheme.error)
                }
            }
        }
        if (status == ExamStatus.OPEN || status == ExamStatus.IN_PROGRESS) {
            Button(onClick = { onOpenPaper(exam.id) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (status == ExamStatus.OPEN) Res.string.exams_start else Res.string.exams_continue))
            }
        }
        if (status == ExamStatus.SUBMITTED) {
            exam.submittedAt?.let { Text(stringResource(Res.string.exams_submitted_at, DateFormats.dateTime(it, language))) }
            if (exam.resultsReleased && exam.score != null) {
                Text(
                    stringResource(Res.string.exams_score, DateFormats.number(plain(exam.score), language), DateFormats.number(plain(exam.maxScore), language)),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        if (exam.proctored) {
            OutlinedButton(onClick = { onOpenEvents(exam.id) }) { Text(stringResource(Res.string.exams_events)) }
        }
    }
}
