/*
 * Shows a teacher the labs that have submissions waiting for marking, as a list of cards built
 * from UnmarkedLabsViewModel's state. LoadableContent takes that state and hands the loaded data
 * to the list. The view model's refresh is wired to both the retry path and the status header.
 * Each card and each submission line opens its own web address, and dates are formatted in the
 * current app language.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.LabToMark
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.labs_title
import edu.branevia.gicitc.app.resources.teacher_lab_due
import edu.branevia.gicitc.app.resources.teacher_lab_late
import edu.branevia.gicitc.app.resources.teacher_labs_waiting
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.rememberWebOpener
import edu.branevia.gicitc.app.ui.common.statusHeader
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/**
 * Labs with submissions waiting for marking. Marking happens on the website, so a lab or a
 * submission opens its page there.
 */
@Composable
fun UnmarkedLabsScreen(onBack: () -> Unit) {
    val vm = koinViewModel<UnmarkedLabsViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    val openWeb = rememberWebOpener()
    val language = LocalAppLanguage.current
    // Blank addresses are dropped here, so tapping a lab or submission with no page does nothing
    // instead of trying to open an empty address.
    val open = { url: String -> if (url.isNotBlank()) openWeb(url) }

    AppScaffold(title = stringResource(Res.string.labs_title), onBack = onBack) { pad ->
        LoadableContent(state, vm::refresh, Modifier.padding(pad)) { data ->
            val labs = data.labs
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                statusHeader(state, vm::refresh)
                // The heading count comes from the data's own totalWaiting, not from adding up the
                // cards' waitingCount values.
                item { Text(stringResource(Res.string.teacher_labs_waiting, data.totalWaiting), style = MaterialTheme.typography.titleMedium) }
                // The key lambda assumes every element it receives is a LabToMark and reads its
                // labId.
                items(count = labs.size, key = UnmarkedItemKey({ (it as LabToMark).labId }, labs), contentType = UnmarkedNullItem) { index ->
                    val lab = labs[index]
                    Card(Modifier.fillMaxWidth().clickable { open(lab.url) }) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("${lab.courseCode} · ${lab.title}", style = MaterialTheme.typography.titleMedium)
                            // Only the parts that are present are joined with a middle dot; for
                            // example a course title of Networks, no group, chapter 3 and no due
                            // date give "Networks · #3".
                            Text(
                                listOfNotNull(
                                    lab.courseTitle, lab.groupName, lab.chapterNumber?.let { "#$it" },
                                    lab.dueAt?.let { stringResource(Res.string.teacher_lab_due, DateFormats.shortDate(it, language)) },
                                ).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The separator and the oldest submission time are appended only when
                            // oldestSubmittedAt is set; otherwise the line is just the waiting
                            // count.
                            Text(
                                stringResource(Res.string.teacher_labs_waiting, lab.waitingCount) +
                                    (lab.oldestSubmittedAt?.let { " · " + DateFormats.dateTime(it, language) } ?: ""),
                            )
                            // Each submission gets its own line with its own click, so a tap on it
                            // opens the submission's page rather than the lab's. The late label is
                            // added only when late is true, and a null student id is left out, so
                            // an on-time second version with no id reads as the name followed by "
                            // · v2".
                            lab.submissions.forEach { s ->
                                Text(
                                    listOfNotNull(s.studentName, s.studentId, "v${s.version}", if (s.late) stringResource(Res.string.teacher_lab_late) else null)
                                        .joinToString(" · "),
                                    Modifier.clickable { open(s.url) }.padding(vertical = 2.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
