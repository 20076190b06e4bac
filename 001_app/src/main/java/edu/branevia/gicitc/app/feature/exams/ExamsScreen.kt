package edu.branevia.gicitc.app.feature.exams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.Exam
import edu.branevia.gicitc.app.data.api.ExamStatus
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.exams_empty
import edu.branevia.gicitc.app.resources.exams_length
import edu.branevia.gicitc.app.resources.exams_status_in_progress
import edu.branevia.gicitc.app.resources.exams_status_missed
import edu.branevia.gicitc.app.resources.exams_status_open
import edu.branevia.gicitc.app.resources.exams_status_submitted
import edu.branevia.gicitc.app.resources.exams_status_upcoming
import edu.branevia.gicitc.app.resources.exams_title
import edu.branevia.gicitc.app.resources.exams_window
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.StatusChip
import edu.branevia.gicitc.app.ui.common.statusHeader
import edu.branevia.gicitc.app.ui.theme.LocalStatusColors
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** The student's exams, the ones that are soon or running first, each with its status now. */
@Composable
fun ExamsScreen(onBack: () -> Unit, onExamSelected: (Long) -> Unit) {
    val vm = koinViewModel<ExamsViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    // A ticking clock moves each row over its opens/closes/deadline boundaries without a reload.
    val now = remember { mutableStateOf(Clock.System.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(TICK)
            now.value = Clock.System.now()
        }
    }
    AppScaffold(stringResource(Res.string.exams_title), onBack) { padding ->
        LoadableContent(state, remember(vm) { ExamsRetryRefresh(vm) }, Modifier.padding(padding)) { exams ->
            // A stable sort: soon ones first, each group in the server's order.
            val sorted = exams.sortedByDescending { it.soon(now.value) }
            LazyColumn {
                statusHeader(state, ExamsRefresh(vm))
                if (sorted.isEmpty()) item { MessagePage(icon = Icons.Filled.Quiz, message = stringResource(Res.string.exams_empty)) }
                items(
                    sorted.size,
                    key = ExamsItemKey({ it.id }, sorted),
                    contentType = ExamsContentType(ExamsDefaultContentType, sorted),
                ) { index -> ExamsItem(sorted, onExamSelected, now)(this, index) }
            }
        }
    }
}

/** One exam: title, course, window and size, with its status pill. */
@Composable
fun ExamRow(exam: Exam, now: Instant, onClick: () -> Unit) {
    val language = LocalAppLanguage.current
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        overlineContent = { Text(listOfNotNull(exam.courseCode, exam.groupName).joinToString(" · ")) },
        headlineContent = { Text(exam.title) },
        supportingContent = {
            val window = if (exam.opensAt != null && exam.closesAt != null) {
                stringResource(
                    Res.string.exams_window,
                    DateFormats.dateTime(exam.opensAt, language),
                    DateFormats.dateTime(exam.closesAt, language),
                )
            } else null
            val length = stringResource(
                Res.string.exams_length,
                DateFormats.number(exam.durationMinutes, language),
                DateFormats.number(exam.questionCount, language),
            )
            Text(listOfNotNull(window, length).joinToString("\n"))
        },
        trailingContent = { ExamStatusChip(exam.statusAt(now)) },
    )
}

/** The status pill: open and running in the present colour, missed in the absent one. */
@Composable
fun ExamStatusChip(status: ExamStatus) {
    val colours = LocalStatusColors.current
    val (text, container) = when (status) {
        ExamStatus.UPCOMING -> Res.string.exams_status_upcoming to MaterialTheme.colorScheme.secondary
        ExamStatus.OPEN -> Res.string.exams_status_open to colours.present
        ExamStatus.IN_PROGRESS -> Res.string.exams_status_in_progress to colours.late
        ExamStatus.SUBMITTED -> Res.string.exams_status_submitted to colours.excused
        ExamStatus.MISSED -> Res.string.exams_status_missed to colours.absent
    }
    StatusChip(stringResource(text), container, if (status == ExamStatus.UPCOMING) MaterialTheme.colorScheme.onSecondary else colours.onStatus)
}

/** How often the list re-reads the clock. */
internal val TICK = 5.seconds
