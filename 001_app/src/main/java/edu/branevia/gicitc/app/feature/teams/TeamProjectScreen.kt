/*
 * Shows one team project and its progress checks from a Koin view model keyed by the team and
 * project ids. The screen collects the view model's state, checks, busy and notice flows, then
 * finds the project in the loaded page by id. It renders the project body and one card per check
 * in a lazy list. Two local flags, editing and deleting, open the edit form or the delete
 * confirmation outside the list. Each notice is shown once as a snackbar and then acknowledged
 * with noticeShown.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.CheckStatus
import edu.branevia.gicitc.app.data.api.PageProject
import edu.branevia.gicitc.app.data.api.ProgressCheck
import edu.branevia.gicitc.app.data.api.ProgressStatus
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.error_not_found
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_delete
import edu.branevia.gicitc.app.resources.done
import edu.branevia.gicitc.app.resources.teams_check_now
import edu.branevia.gicitc.app.resources.teams_refresh
import edu.branevia.gicitc.app.resources.teams_check_running
import edu.branevia.gicitc.app.resources.teams_check_queued
import edu.branevia.gicitc.app.resources.teams_check_failed
import edu.branevia.gicitc.app.resources.teams_check_done
import edu.branevia.gicitc.app.resources.teams_check_cancelled
import edu.branevia.gicitc.app.resources.teams_check_next_steps
import edu.branevia.gicitc.app.resources.teams_check_risks
import edu.branevia.gicitc.app.resources.teams_checks
import edu.branevia.gicitc.app.resources.teams_edit
import edu.branevia.gicitc.app.resources.teams_edit_mine
import edu.branevia.gicitc.app.resources.teams_edited_by
import edu.branevia.gicitc.app.resources.teams_open_team
import edu.branevia.gicitc.app.resources.teams_percent_done
import edu.branevia.gicitc.app.resources.teams_progress_ahead
import edu.branevia.gicitc.app.resources.teams_progress_at_risk
import edu.branevia.gicitc.app.resources.teams_progress_behind
import edu.branevia.gicitc.app.resources.teams_progress_no_plan
import edu.branevia.gicitc.app.resources.teams_progress_on_track
import edu.branevia.gicitc.app.resources.teams_project_demo
import edu.branevia.gicitc.app.resources.teams_project_description
import edu.branevia.gicitc.app.resources.teams_project_public
import edu.branevia.gicitc.app.resources.teams_project_repo
import edu.branevia.gicitc.app.resources.teams_projects
import edu.branevia.gicitc.app.resources.teams_release
import edu.branevia.gicitc.app.resources.teams_released
import edu.branevia.gicitc.app.resources.teams_tests
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.HtmlText
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.SectionTitle
import edu.branevia.gicitc.app.ui.common.StatusChip
import edu.branevia.gicitc.app.ui.common.actionErrorText
import edu.branevia.gicitc.app.ui.common.rememberWebOpener
import edu.branevia.gicitc.app.ui.common.statusHeader
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * One project of a team and its progress checks. Members edit their own part; the teacher edits
 * or deletes the whole project, runs a check now and releases checks to the team.
 */
@Composable
fun TeamProjectScreen(teamId: Long, projectId: Long, onBack: () -> Unit, onOpenTeam: () -> Unit) {
    // parametersOf hands both ids to the view model's factory, so the view model is built for this
    // team and project.
    val vm = koinViewModel<TeamProjectViewModel> { parametersOf(teamId, projectId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val checks by vm.checks.collectAsStateWithLifecycle()
    // Kept as a State instead of a delegated value so the same object can go to each check item's
    // content, which reads the value when it composes.
    val busyState = vm.busy.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var editing by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Worked out during composition because actionErrorText is a composable and cannot be called
    // inside the effect's coroutine, while the success text below uses the suspending getString.
    val noticeError = notice?.error?.let { actionErrorText(it) }
    // Keyed on notice, so a new notice cancels the running effect and its snackbar and starts
    // again.
    LaunchedEffect(notice) {
        val n = notice ?: return@LaunchedEffect
        // A done text wins over an error; with neither present, the snackbar shows an empty
        // string.
        snackbar.showSnackbar(n.done?.let { getString(it.text) } ?: noticeError.orEmpty())
        // Runs only after showSnackbar returns, so it is skipped if the effect is cancelled first.
        vm.noticeShown()
    }
    val page = state.data
    // Looked up outside LoadableContent for the title and the dialogs, which sit outside it; it is
    // null while nothing is loaded or if the id is absent, and then the title falls back to the
    // projects label.
    val project = page?.projects?.firstOrNull { it.id == projectId }
    AppScaffold(
        project?.title ?: stringResource(Res.string.teams_projects),
        onBack,
        actions = {
            IconButton(onClick = remember(vm) { TeamProjectRefreshButtonAction(vm) }) { Icon(Icons.Filled.Refresh, stringResource(Res.string.teams_refresh)) }
        },
        snackbarHostState = snackbar,
    ) { pad ->
        LoadableContent(state, vm::refresh, Modifier.padding(pad)) { current ->
            val shown = current.projects.firstOrNull { it.id == projectId }
            // The page loaded but holds no project with this id, so a message replaces the list.
            if (shown == null) {
                MessagePage(message = stringResource(Res.string.error_not_found))
                return@LoadableContent
            }
            // remember(vm) keeps one action object across recompositions and makes a new one only
            // if the view model changes.
            val refresh = remember(vm) { TeamProjectRefreshAction(vm) }
            LazyColumn {
                statusHeader(state, refresh)
                item(key = "project") {
                    // The member flag needs both member and canEditProjects, and teacher is passed
                    // separately; a user with both sees both edit buttons, and both set the same
                    // editing flag.
                    ProjectBody(shown, busyState.value, current.teacher, current.member && current.canEditProjects, onOpenTeam,
                        onEdit = { editing = true }, onDelete = { deleting = true }, onCheck = remember(vm) { TeamProjectCheckNowAction(vm) })
                }
                // The heading appears only when at least one check exists.
                if (checks.isNotEmpty()) item(key = "checks") { SectionTitle(stringResource(Res.string.teams_checks)) }
                // Items are keyed by check id, so an item's state stays with its check when the
                // list reorders or grows.
                items(
                    checks.size,
                    key = TeamProjectItemKeyAt({ (it as ProgressCheck).id }, checks),
                    contentType = TeamProjectItemContentTypeAt(TeamProjectNullContentType, checks),
                ) { TeamProjectCheckItemContent(checks, current, vm, busyState)(this, it) }
            }
        }
    }
    // The form needs both page and project; if a reload drops the project, the dialog vanishes
    // although editing stays true.
    if (editing && page != null && project != null) {
        // A teacher gets the full form saved with vm::save, even when also a member; anyone else
        // gets the member form.
        if (page.teacher) {
            ProjectForm(project, vm::save) { editing = false }
        } else {
            MemberProjectForm(project, vm) { editing = false }
        }
    }
    if (deleting) {
        // deleting is cleared before vm.delete runs, and onBack is passed along to it.
        AlertDialog(
            onDismissRequest = { deleting = false },
            text = { Text(project?.title.orEmpty()) },
            confirmButton = { TextButton(onClick = { deleting = false; vm.delete(onBack) }) { Text(stringResource(Res.string.action_delete)) } },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text(stringResource(Res.string.action_cancel)) } },
        )
    }
}

/**
 * Buttons that change data are disabled while busy, but Open team stays enabled.
 */
@Composable
private fun ProjectBody(
    p: PageProject,
    busy: Boolean,
    teacher: Boolean,
    member: Boolean,
    onOpenTeam: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCheck: () -> Unit,
) {
    val language = LocalAppLanguage.current
    val openWeb = rememberWebOpener()
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(p.title, style = MaterialTheme.typography.headlineSmall)
        val html = p.descriptionHtml
        // A non-blank HTML description wins; otherwise the plain description is used; if both are
        // missing, nothing is shown.
        if (!html.isNullOrBlank()) HtmlText(html) else p.description?.let { Text(it) }
        // Each link shows only when non-blank, as its label, a colon and the full url, and opens
        // in the web opener.
        p.repoUrl?.takeIf { it.isNotBlank() }?.let { url -> TextButton(onClick = { openWeb(url) }) { Text(stringResource(Res.string.teams_project_repo) + ": " + url) } }
        p.demoUrl?.takeIf { it.isNotBlank() }?.let { url -> TextButton(onClick = { openWeb(url) }) { Text(stringResource(Res.string.teams_project_demo) + ": " + url) } }
        if (p.publicPage) Text(stringResource(Res.string.teams_project_public))
        // The edited-by line needs both the editor and the time; either alone shows nothing.
        if (p.editedBy != null && p.updatedAt != null) {
            Text(stringResource(Res.string.teams_edited_by, p.editedBy, DateFormats.dateTime(p.updatedAt, language)), style = MaterialTheme.typography.bodySmall)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onOpenTeam) { Text(stringResource(Res.string.teams_open_team)) }
            // Members see an Edit mine label and teachers an Edit label, but both call the same
            // onEdit.
            if (member) OutlinedButton(onClick = onEdit, enabled = !busy) { Text(stringResource(Res.string.teams_edit_mine)) }
            if (teacher) {
                OutlinedButton(onClick = onEdit, enabled = !busy) { Text(stringResource(Res.string.teams_edit)) }
                OutlinedButton(onClick = onCheck, enabled = !busy) { Text(stringResource(Res.string.teams_check_now)) }
                OutlinedButton(onClick = onDelete, enabled = !busy) { Text(stringResource(Res.string.action_delete)) }
            }
        }
    }
}

/** A member's own part: the description and links, not the title or the public flag. */
@Composable
private fun MemberProjectForm(p: PageProject, vm: TeamProjectViewModel, close: () -> Unit) {
    // remember has no key, so the fields take their first values from p once, and a reload of p
    // does not reset what the user typed; null values start as empty strings.
    val description = remember { mutableStateOf(p.description.orEmpty()) }
    val repo = remember { mutableStateOf(p.repoUrl.orEmpty()) }
    val demo = remember { mutableStateOf(p.demoUrl.orEmpty()) }
    // The form passes plain strings, so cleared fields reach saveAsMember as empty strings, not
    // null, and close is passed along with them.
    FormDialog(p.title, close, { vm.saveAsMember(description.value, repo.value, demo.value, close) }) {
        Field(stringResource(Res.string.teams_project_description), description, 4)
        Field(stringResource(Res.string.teams_project_repo), repo)
        Field(stringResource(Res.string.teams_project_demo), demo)
    }
}

/** One progress check: status and progress, what it found, tests and commits, and Release for the teacher. */
@Composable
fun CheckCard(check: ProgressCheck, teacher: Boolean, busy: Boolean, onRelease: () -> Unit) {
    val language = LocalAppLanguage.current
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip colour comes from statusColour, with onPrimary text whatever the
                // status.
                StatusChip(checkStatusText(check.status), statusColour(check.status), MaterialTheme.colorScheme.onPrimary)
                check.progress?.let { StatusChip(progressText(it), MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer) }
                check.percentDone?.let { Text(stringResource(Res.string.teams_percent_done, DateFormats.number(it, language))) }
                (check.finishedAt ?: check.createdAt)?.let { Text(DateFormats.dateTime(it, language), style = MaterialTheme.typography.bodySmall) }
            }
            // The summary is shown only when present; each list below appears only when non-empty.
            check.summary?.let { Text(it) }
            // Each list under its own heading, so a next step does not read as done.
            listOf(
                Res.string.done to check.done,
                Res.string.teams_progress_behind to check.behind,
                Res.string.teams_check_risks to check.risks,
                Res.string.teams_check_next_steps to check.nextSteps,
            ).filter { it.second.isNotEmpty() }.forEach { (heading, list) ->
                Text(stringResource(heading), Modifier.padding(top = 4.dp), style = MaterialTheme.typography.titleSmall)
                // Each entry is one bullet line, e.g. a list of two risks gives two lines under
                // the risks heading.
                list.forEach { Text("•  $it", style = MaterialTheme.typography.bodyMedium) }
            }
            check.testsSummary?.let { Text(stringResource(Res.string.teams_tests, it), style = MaterialTheme.typography.bodySmall) }
            // Only the first seven characters of the sha are shown, e.g. a forty-character sha
            // becomes seven; a missing title leaves the sha followed by a space.
            check.commits?.forEach { Text("${it.sha.take(7)} ${it.title.orEmpty()}", style = MaterialTheme.typography.bodySmall) }
            check.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Only a teacher sees the release state: a label once released, otherwise a Release
            // button disabled while busy.
            if (teacher) {
                if (check.released) Text(stringResource(Res.string.teams_released), style = MaterialTheme.typography.labelMedium)
                else OutlinedButton(onClick = onRelease, enabled = !busy) { Text(stringResource(Res.string.teams_release)) }
            }
        }
    }
}

@Composable
private fun statusColour(status: CheckStatus) = when (status) {
    CheckStatus.DONE -> MaterialTheme.colorScheme.primary
    CheckStatus.FAILED, CheckStatus.CANCELLED -> MaterialTheme.colorScheme.error
    CheckStatus.QUEUED, CheckStatus.CLAIMED -> MaterialTheme.colorScheme.secondary
}

/** The label of a check's state. */
@Composable
private fun checkStatusText(status: CheckStatus): String = stringResource(
    when (status) {
        CheckStatus.QUEUED -> Res.string.teams_check_queued
        // A claimed check is labelled as running.
        CheckStatus.CLAIMED -> Res.string.teams_check_running
        CheckStatus.DONE -> Res.string.teams_check_done
        CheckStatus.FAILED -> Res.string.teams_check_failed
        CheckStatus.CANCELLED -> Res.string.teams_check_cancelled
    },
)

/** The label of a progress verdict. */
@Composable
internal fun progressText(progress: ProgressStatus): String = stringResource(
    when (progress) {
        ProgressStatus.AHEAD -> Res.string.teams_progress_ahead
        ProgressStatus.ON_TRACK -> Res.string.teams_progress_on_track
        ProgressStatus.AT_RISK -> Res.string.teams_progress_at_risk
        // The same behind string also serves as the heading of a check's behind list in CheckCard.
        ProgressStatus.BEHIND -> Res.string.teams_progress_behind
        ProgressStatus.NO_PLAN -> Res.string.teams_progress_no_plan
    },
)
