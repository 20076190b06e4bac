/*
 * Shows a finished session using the state of LiveListViewModel. Until the live board arrives, it
 * shows either an error banner with a retry or a loading page. Once the board is loaded, the
 * records are grouped by attendance status. The list then holds a header with the course, date,
 * time range and session state, a line of totals per status, and one titled section for each
 * status that has students. The totals and the sections both follow SUMMARY_ORDER, so records
 * whose status is missing from that list are neither counted nor shown.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.feature.attendance.statusText
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teacher_summary
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LoadingPage
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Order of the groups: the ones a teacher acts on first. */
private val SUMMARY_ORDER = listOf(
    AttendanceStatus.ABSENT, AttendanceStatus.LATE, AttendanceStatus.EXCUSED, AttendanceStatus.PRESENT, AttendanceStatus.NONE,
)

/** A session after the fact: header, totals by status, and the students grouped by status. */
@Composable
fun SessionSummaryScreen(sessionId: Long, onBack: () -> Unit) {
    // No view model of its own: the live view model reads the same session board.
    val vm = koinViewModel<LiveListViewModel> { parametersOf(sessionId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current

    AppScaffold(title = stringResource(Res.string.teacher_summary), onBack = onBack) { pad ->
        val live = state.live
        // With no board yet, a present error takes the place of the loading page. Its retry calls
        // refreshNow on the shared view model. Both branches apply the scaffold padding
        // themselves.
        if (live == null) {
            state.error?.let { ErrorBanner(it, vm::refreshNow, Modifier.padding(pad)) } ?: LoadingPage(Modifier.padding(pad))
            return@AppScaffold
        }
        // groupBy keeps the records' order inside each group and has no key for a status with no
        // records, which is why every lookup below falls back to orEmpty.
        val groups = live.records.groupBy { it.status }
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp)) {
            item {
                val s = live.session
                Text("${s.courseCode} · ${s.courseTitle}", style = MaterialTheme.typography.titleMedium)
                Text(DateFormats.date(s.startsAt, language) + " " + DateFormats.timeRange(s.startsAt, s.endsAt, language) + " · " + stringResource(stateText(s.state)))
                // Every status in SUMMARY_ORDER gets a total, zeros included. For example, two
                // ABSENT records and one PRESENT give counts 2, 0, 0, 1, 0 in that order.
                val totals = SUMMARY_ORDER.map { stringResource(statusText(it)) + " " + groups[it].orEmpty().size }
                Text(totals.joinToString(" · "), Modifier.padding(vertical = 8.dp))
            }
            SUMMARY_ORDER.forEach { status ->
                val rows = groups[status].orEmpty()
                // An empty group adds nothing, not even its heading.
                if (rows.isNotEmpty()) {
                    // The heading is keyed by the status and the rows by userId. Lazy list keys
                    // must be unique, so a userId may appear only once among the records.
                    item(key = status) { Text(stringResource(statusText(status)), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp)) }
                    items(rows, key = { it.userId }) { LiveRow(it) }
                }
            }
        }
    }
}
