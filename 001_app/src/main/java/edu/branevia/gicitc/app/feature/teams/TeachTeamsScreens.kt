/*
 * Three teacher screens for team work: the classes taught, the team sets of one class, and a
 * dialog that creates a set. TeachTeamsScreen passes the chosen offeringId up through onOpenSets.
 * TeamSetsScreen builds its view model from that id and passes a set id up through onOpenBoard,
 * both when a row is tapped and after a set is created. Loading and retry go through
 * LoadableContent and statusHeader with the view model's refresh. Action failures arrive through
 * actionError and are shown once in a snackbar.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.TeamSetSummary
import edu.branevia.gicitc.app.data.api.TeamSplit
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teams_assigned
import edu.branevia.gicitc.app.resources.teams_create
import edu.branevia.gicitc.app.resources.teams_empty_sets
import edu.branevia.gicitc.app.resources.teams_empty_teaching
import edu.branevia.gicitc.app.resources.teams_number
import edu.branevia.gicitc.app.resources.teams_published
import edu.branevia.gicitc.app.resources.teams_requests_open
import edu.branevia.gicitc.app.resources.teams_set_title
import edu.branevia.gicitc.app.resources.teams_sets
import edu.branevia.gicitc.app.resources.teams_split_size
import edu.branevia.gicitc.app.resources.teams_split_teams
import edu.branevia.gicitc.app.resources.teams_title
import edu.branevia.gicitc.app.resources.teams_waiting_requests
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.core.localized
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.StatusChip
import edu.branevia.gicitc.app.ui.common.actionErrorText
import edu.branevia.gicitc.app.ui.common.statusHeader
import edu.branevia.gicitc.app.ui.theme.LocalStatusColors
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** The classes the teacher teaches; each opens its team sets. */
@Composable
fun TeachTeamsScreen(onBack: () -> Unit, onOpenSets: (Long) -> Unit) {
    val vm = koinViewModel<TeachTeamsViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    AppScaffold(stringResource(Res.string.teams_title), onBack) { pad ->
        LoadableContent(state, vm::refresh, Modifier.padding(pad)) { classes ->
            LazyColumn {
                statusHeader(state, vm::refresh)
                // The empty message is an item inside the list, after the status header, so the
                // header still shows when there are no classes.
                if (classes.isEmpty()) item { MessagePage(Icons.Filled.Groups, stringResource(Res.string.teams_empty_teaching)) }
                // Lazy list keys must be unique, so offeringId must not repeat within the list;
                // the same id is what a tap passes to onOpenSets.
                items(classes, key = { it.offeringId }) { c ->
                    ListItem(
                        modifier = Modifier.clickable { onOpenSets(c.offeringId) },
                        overlineContent = { Text(c.course.code) },
                        headlineContent = { Text(localized(c.course.titleEn, c.course.titleKm, LocalAppLanguage.current)) },
                        supportingContent = { Text(listOfNotNull(c.groupName, c.termName).joinToString(" · ")) },
                        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
                    )
                }
            }
        }
    }
}

/** The team sets of one class, and making a new one split by team count or team size. */
@Composable
fun TeamSetsScreen(offeringId: Long, onBack: () -> Unit, onOpenBoard: (Long) -> Unit) {
    // parametersOf hands offeringId to the view model, so each class's screen gets a view model
    // bound to that class.
    val vm = koinViewModel<TeamSetsViewModel> { parametersOf(offeringId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val actionError by vm.actionError.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Whether the create dialog is open; the add action sets it, and cancelling or the callback
    // given to create clears it.
    var creating by remember { mutableStateOf(false) }
    val errorText = actionError?.let { actionErrorText(it) }
    // The effect is keyed on the error text, so each new message restarts it. showSnackbar
    // suspends until the snackbar is dismissed, and only then is errorShown called to clear the
    // error.
    LaunchedEffect(errorText) {
        errorText?.let { snackbar.showSnackbar(it); vm.errorShown() }
    }
    AppScaffold(
        stringResource(Res.string.teams_sets),
        onBack,
        actions = { IconButton(onClick = { creating = true }) { Icon(Icons.Filled.Add, stringResource(Res.string.teams_create)) } },
        snackbarHostState = snackbar,
    ) { pad ->
        LoadableContent(state, vm::refresh, Modifier.padding(pad)) { sets ->
            LazyColumn {
                statusHeader(state, vm::refresh)
                if (sets.isEmpty()) item { MessagePage(Icons.Filled.Groups, stringResource(Res.string.teams_empty_sets)) }
                // Set ids serve both as list keys and as the id handed to onOpenBoard.
                items(sets, key = { it.setId }) { SetRow(it) { onOpenBoard(it.setId) } }
            }
        }
    }
    // busy is passed in so saving is blocked while an action runs. The callback given to create
    // closes the dialog and opens the board for the id it receives.
    if (creating) CreateSetDialog(busy, { creating = false }) { title, split, number ->
        vm.create(title, split, number) { creating = false; onOpenBoard(it) }
    }
}

@Composable
private fun SetRow(set: TeamSetSummary, onClick: () -> Unit) {
    val language = LocalAppLanguage.current
    // Chip colours come from LocalStatusColors, except the requests-open chip, which uses the
    // theme's secondary pair.
    val colours = LocalStatusColors.current
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(set.title) },
        supportingContent = {
            // Wraps, so a chip that does not fit beside the counts moves down whole instead of being cut.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // The counts line fills three arguments in order: team count, assigned students
                // and all students, each formatted for the current language.
                Text(
                    stringResource(
                        Res.string.teams_assigned,
                        DateFormats.number(set.teamCount, language),
                        DateFormats.number(set.assigned, language),
                        DateFormats.number(set.studentCount, language),
                    ),
                )
                // Each chip appears only while its flag is true, so a set may show none, one or
                // both of them after the counts.
                if (set.published) StatusChip(stringResource(Res.string.teams_published), colours.present, colours.onStatus)
                if (set.requestsOpen) StatusChip(stringResource(Res.string.teams_requests_open), MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.onSecondary)
            }
        },
        trailingContent = {
            if (set.pendingRequests > 0) {
                // Uses the late colour pair, and the count is formatted for the current language
                // like the other numbers.
                StatusChip(stringResource(Res.string.teams_waiting_requests, DateFormats.number(set.pendingRequests, language)), colours.late, colours.onStatus)
            }
        },
    )
}

@Composable
private fun CreateSetDialog(busy: Boolean, close: () -> Unit, create: (String, TeamSplit, Int) -> Unit) {
    val title = remember { mutableStateOf("") }
    // Starts as the text "4" and means either a number of teams or a team size, depending on
    // split.
    val number = remember { mutableStateOf("4") }
    var split by remember { mutableStateOf(TeamSplit.TEAMS) }
    // count is null when the text does not parse as a whole number, such as "4a" or a blank field.
    val count = number.value.toIntOrNull()
    // Saving needs the dialog not busy, a non-blank title and a count above zero: "0" or "abc"
    // keep it disabled, while "3" allows it. The title is passed as typed, without trimming.
    FormDialog(stringResource(Res.string.teams_create), close, { create(title.value, split, count ?: 0) }, canSave = !busy && title.value.isNotBlank() && (count ?: 0) > 0) {
        Field(stringResource(Res.string.teams_set_title), title)
        // One row per TeamSplit entry. The whole row is the selectable target with the radio role,
        // and the RadioButton has no click of its own, so taps go to the row.
        TeamSplit.entries.forEach { option ->
            Row(
                Modifier.selectable(split == option, role = Role.RadioButton) { split = option },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(split == option, null)
                // TEAMS gets the team-count label and every other entry gets the team-size label.
                Text(stringResource(if (option == TeamSplit.TEAMS) Res.string.teams_split_teams else Res.string.teams_split_size))
            }
        }
        Field(stringResource(Res.string.teams_number), number)
    }
}
