package edu.branevia.gicitc.app.feature.results

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.MyResults
import edu.branevia.gicitc.app.data.api.OverallRankStatus
import edu.branevia.gicitc.app.data.api.ResultTerm
import edu.branevia.gicitc.app.data.api.ScoreKind
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.rankings_course
import edu.branevia.gicitc.app.resources.rankings_group
import edu.branevia.gicitc.app.resources.rankings_hidden
import edu.branevia.gicitc.app.resources.rankings_no_average
import edu.branevia.gicitc.app.resources.rankings_no_group
import edu.branevia.gicitc.app.resources.rankings_exchange_student
import edu.branevia.gicitc.app.resources.rankings_overall
import edu.branevia.gicitc.app.resources.results_at_risk
import edu.branevia.gicitc.app.resources.results_average
import edu.branevia.gicitc.app.resources.results_credits
import edu.branevia.gicitc.app.resources.results_items
import edu.branevia.gicitc.app.resources.results_rankings
import edu.branevia.gicitc.app.resources.results_scores
import edu.branevia.gicitc.app.resources.results_title
import edu.branevia.gicitc.app.resources.scores_empty
import edu.branevia.gicitc.app.resources.scores_kind_attendance
import edu.branevia.gicitc.app.resources.scores_kind_classwork
import edu.branevia.gicitc.app.resources.scores_kind_lab
import edu.branevia.gicitc.app.resources.scores_kind_participation
import edu.branevia.gicitc.app.resources.scores_kind_quiz
import edu.branevia.gicitc.app.resources.scores_weight
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.statusHeader
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** The term's results: average, credits, attendance and one row per course. */
@Composable
fun ResultsScreen(onBack: () -> Unit, onScores: () -> Unit, onRankings: () -> Unit) {
    val viewModel = koinViewModel<ResultsViewModel>()
    val state by viewModel.state.collectAsState()
    val language = LocalAppLanguage.current
    AppScaffold(title = stringResource(Res.string.results_title), onBack = onBack) { padding ->
        LoadableContent(state, viewModel::refresh, Modifier.padding(padding)) { results ->
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { TermChips(viewModel) }
                statusHeader(state, viewModel::refresh)
                item { Overview(results) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onScores) { Text(stringResource(Res.string.results_scores)) }
                        OutlinedButton(onClick = onRankings) { Text(stringResource(Res.string.results_rankings)) }
                    }
                }
                items(results.courses, key = { it.offeringId }) { course ->
                    val details = listOfNotNull(
                        stringResource(Res.string.results_credits, DateFormats.number(course.credits, language)),
                        stringResource(Res.string.results_items, DateFormats.number(course.gradedItems, language), DateFormats.number(course.totalItems, language)),
                        course.attendanceRate?.let { percentText(it, language) },
                        if (course.atRisk) stringResource(Res.string.results_at_risk) else null,
                    )
                    ListItem(
                        headlineContent = { Text("${course.courseCode} · ${course.courseTitle}") },
                        supportingContent = { Text(details.joinToString(" · ")) },
                        trailingContent = {
                            Text(course.gradePercent?.let { percentText(it / 100, language) } ?: "—", style = MaterialTheme.typography.titleMedium)
                        },
                    )
                }
            }
        }
    }
}

/** The term average, graded/total credits and the term attendance. */
@Composable
private fun Overview(results: MyResults) {
    val language = LocalAppLanguage.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(Res.string.results_average), style = MaterialTheme.typography.labelLarge)
                Text(results.averagePercent?.let { percentText(it / 100, language) } ?: "—", style = MaterialTheme.typography.headlineMedium)
                Text(
                    stringResource(
                        Res.string.results_credits,
                        DateFormats.number(results.gradedCredits, language) + " / " + DateFormats.number(results.totalCredits, language),
                    ),
                )
            }
        }
        AttendanceRateCard(rate = results.attendanceRate)
    }
}

/** One chip per result term; the current term is the null selection. */
@Composable
private fun TermChips(viewModel: TermResultsViewModel) {
    val terms by viewModel.terms.collectAsState()
    val selected by viewModel.selectedTermId.collectAsState()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        terms.forEach { term: ResultTerm ->
            FilterChip(
                selected = if (selected == null) term.current else term.termId == selected,
                onClick = { viewModel.selectTerm(term) },
                label = { Text(term.termName) },
            )
        }
    }
}

/**
 * Scores per course, each line with its kind, date, score, weight and feedback. A line that
 * carries a [link][edu.branevia.gicitc.app.data.api.ScoreLine.link] opens it through [onScoreSelected].
 */
@Composable
fun ScoresScreen(onBack: () -> Unit, onMyAttendance: () -> Unit, onScoreSelected: (link: String) -> Unit) {
    val viewModel = koinViewModel<ScoresViewModel>()
    val state by viewModel.state.collectAsState()
    val language = LocalAppLanguage.current
    AppScaffold(title = stringResource(Res.string.results_scores), onBack = onBack) { padding ->
        LoadableContent(state, viewModel::refresh, Modifier.padding(padding)) { scores ->
            val courses = scores.scores.groupBy { it.offeringId }.map { (id, lines) ->
                CourseScores(id, lines.first().courseCode, lines.first().courseTitle, lines)
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { TermChips(viewModel) }
                statusHeader(state, viewModel::refresh)
                item {
                    Text(
                        stringResource(Res.string.results_average) + ": " +
                            (scores.averagePercent?.let { percentText(it / 100, language) } ?: "—"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                item { AttendanceRateCard(rate = scores.attendanceRate, onClick = onMyAttendance) }
                if (courses.isEmpty()) item { Text(stringResource(Res.string.scores_empty)) }
                courses.forEach { course ->
                    item(key = "c${course.offeringId}") {
                        Text("${course.courseCode} · ${course.courseTitle}", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                    }
                    items(course.lines) { line ->
                        val link = line.link
                        val details = listOfNotNull(
                            stringResource(scoreKinds.getValue(line.kind)),
                            line.date?.let { DateFormats.shortDate(it, language) },
                            line.weight?.let { stringResource(Res.string.scores_weight, DateFormats.number(plain(it), language)) },
                            line.gradedAt?.let { DateFormats.shortDate(it, language) },
                        )
                        ListItem(
                            modifier = if (link != null) Modifier.clickable { onScoreSelected(link) } else Modifier,
                            headlineContent = { Text(line.title) },
                            supportingContent = {
                                Column {
                                    Text(details.joinToString(" · "))
                                    line.feedback?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                }
                            },
                            trailingContent = {
                                val score = DateFormats.number(plain(line.score), language) +
                                    (line.maxScore?.let { " / " + DateFormats.number(plain(it), language) } ?: "")
                                Text(listOfNotNull(score, line.percent?.let { percentText(it / 100, language) }).joinToString("\n"))
                            },
                        )
                    }
                }
            }
        }
    }
}

/** The label of each kind of score line. */
private val scoreKinds = mapOf(
    ScoreKind.CLASSWORK to Res.string.scores_kind_classwork,
    ScoreKind.QUIZ to Res.string.scores_kind_quiz,
    ScoreKind.LAB to Res.string.scores_kind_lab,
    ScoreKind.PARTICIPATION to Res.string.scores_kind_participation,
    ScoreKind.ATTENDANCE to Res.string.scores_kind_attendance,
)

/** A whole number without its ".0", so 9.0 / 10.0 reads 9 / 10. */
internal fun plain(value: Double): Number = if (value % 1.0 == 0.0) value.toLong() else value

/** The overall rank in the group or year and the per-course ranks, or why there is none. */
@Composable
fun RankingsScreen(onBack: () -> Unit) {
    val viewModel = koinViewModel<ResultsViewModel>()
    val state by viewModel.state.collectAsState()
    val language = LocalAppLanguage.current
    AppScaffold(title = stringResource(Res.string.results_rankings), onBack = onBack) { padding ->
        LoadableContent(state, viewModel::refresh, Modifier.padding(padding).fillMaxSize()) { results ->
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { TermChips(viewModel) }
                statusHeader(state, viewModel::refresh)
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            val rank = results.overallRank
                            val count = results.overallRankedCount
                            val ranked = results.overallRankStatus == OverallRankStatus.RANKED && rank != null && count != null
                            Text(
                                when {
                                    !results.rankingsShown -> stringResource(Res.string.rankings_hidden)
                                    ranked -> stringResource(Res.string.rankings_overall, DateFormats.number(rank, language), DateFormats.number(count, language))
                                    results.overallRankStatus == OverallRankStatus.EXCHANGE_STUDENT -> stringResource(Res.string.rankings_exchange_student)
                                    results.overallRankStatus == OverallRankStatus.NO_GROUP -> stringResource(Res.string.rankings_no_group)
                                    else -> stringResource(Res.string.rankings_no_average)
                                },
                                style = MaterialTheme.typography.titleLarge,
                            )
                            if (results.rankingsShown && ranked) {
                                Text(stringResource(Res.string.rankings_group, results.rankGroup ?: "—", DateFormats.number(results.rankYearLevel ?: 0, language)))
                            }
                        }
                    }
                }
                if (results.rankingsShown) items(results.courses, key = { it.offeringId }) { course ->
                    val rank = course.rank
                    val count = course.rankedCount
                    ListItem(
                        headlineContent = { Text("${course.courseCode} · ${course.courseTitle}") },
                        trailingContent = {
                            Text(
                                if (rank != null && count != null) stringResource(Res.string.rankings_course, DateFormats.number(rank, language), DateFormats.number(count, language)) else "—",
                            )
                        },
                    )
                }
            }
        }
    }
}
