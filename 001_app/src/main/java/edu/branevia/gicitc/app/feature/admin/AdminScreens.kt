/*
 * Compose screens for two admin lists. One lists users, with a search field, a role filter and a
 * "view as" confirmation. The other lists feedback, with a status filter, a done/reopen toggle and
 * a "view as sender" confirmation. Each screen collects its view model's state flow with
 * collectAsStateWithLifecycle and passes the `State` object down, so each child composable reads
 * the fields it needs when it draws. The users dialog is driven by view-model fields (confirm,
 * switching, switchError). The feedback dialog is driven by a local remembered item instead. Both
 * lists go through PagedColumn, which chooses between a spinner, an empty message and the list,
 * and asks for the next page when the list's end is reached.
 */
package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.AdminUser
import edu.branevia.gicitc.app.data.api.FeedbackItem
import edu.branevia.gicitc.app.data.api.FeedbackKind
import edu.branevia.gicitc.app.data.api.FeedbackStatus
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.feature.more.roleLabel
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.admin_feedback_done
import edu.branevia.gicitc.app.resources.admin_feedback_empty
import edu.branevia.gicitc.app.resources.admin_feedback_filter_all
import edu.branevia.gicitc.app.resources.admin_feedback_filter_new
import edu.branevia.gicitc.app.resources.admin_feedback_reopen
import edu.branevia.gicitc.app.resources.admin_feedback_status_done
import edu.branevia.gicitc.app.resources.admin_feedback_title
import edu.branevia.gicitc.app.resources.admin_filter_all
import edu.branevia.gicitc.app.resources.admin_users_disabled
import edu.branevia.gicitc.app.resources.admin_users_empty
import edu.branevia.gicitc.app.resources.admin_users_search_hint
import edu.branevia.gicitc.app.resources.admin_users_switch_confirm
import edu.branevia.gicitc.app.resources.admin_users_title
import edu.branevia.gicitc.app.resources.admin_view_as
import edu.branevia.gicitc.app.resources.admin_view_as_confirm
import edu.branevia.gicitc.app.resources.admin_view_as_start
import edu.branevia.gicitc.app.resources.feedback_kind_bug
import edu.branevia.gicitc.app.resources.feedback_kind_feedback
import edu.branevia.gicitc.app.resources.load_more
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.actionErrorText
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

// Only active non-admin accounts can be opened in "view as" mode.
val AdminUser.canBeViewed: Boolean get() = active && role != Role.ADMIN

/**
 * Shows the search, filter and list content inside the scaffold, plus a confirmation dialog
 * whenever state.confirm holds a user.
 */
@Composable
fun AdminUsersScreen(onBack: () -> Unit) {
    // koinViewModel resolves the view model for the current ViewModelStoreOwner, so the same
    // instance and its state persist across recompositions.
    val viewModel = koinViewModel<AdminUsersViewModel>()
    // The whole `State` is passed on, so each part reads it where it is used.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // The scaffold hands its inner padding to the content, which applies it to the outer Column so
    // the list does not sit under the top bar.
    AppScaffold(stringResource(Res.string.admin_users_title), onBack) { padding ->
        AdminUsersScreenContent(viewModel, state, padding)
    }

    // Dismissing the dialog by back press or outside tap goes through onAdminUsersDialogDismiss,
    // so it follows the same switching guard as the Cancel button.
    state.value.confirm?.let { user ->
        AlertDialog(
            onDismissRequest = { onAdminUsersDialogDismiss(viewModel, state) },
            confirmButton = { AdminUsersDialogConfirmButton(viewModel, state) },
            dismissButton = { DismissButton(viewModel, state) },
            text = { ConfirmDialogText(user, state) },
        )
    }
}

/**
 * Search field, horizontally scrolling role chips and the paged user list, top to bottom; every
 * callback goes straight to the view model.
 */
@Composable
private fun AdminUsersScreenContent(
    vm: AdminUsersViewModel,
    state: State<AdminUsersState>,
    contentPadding: PaddingValues,
) {
    Column(
        Modifier.fillMaxSize().padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A snapshot taken once for the field and the list; the chip lambdas read state.value
        // themselves.
        val s = state.value
        // This field only shows `s.query`, so typed text appears only after `setQuery`
        // updates the state.
        OutlinedTextField(
            value = s.query,
            onValueChange = vm::setQuery,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text(stringResource(Res.string.admin_users_search_hint)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        )
        // A LazyRow lets the chips scroll sideways when the roles do not fit across the screen.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            roleFilterChips(vm, state)
        }
        // Rows are keyed by user id, so they keep their identity when pages are appended. Tapping
        // the row and tapping its button both call askViewAs for that user.
        PagedColumn(
            list = s.list,
            empty = stringResource(Res.string.admin_users_empty),
            onRetry = { vm.reload() },
            onMore = vm::loadMore,
            key = { it.id },
        ) { user -> UserRow(user, onViewAs = { vm.askViewAs(user) }) }
    }
}

/** Role filter: an "all roles" chip, then one chip per [Role]. */
private fun LazyListScope.roleFilterChips(
    viewModel: AdminUsersViewModel,
    state: State<AdminUsersState>,
) {
    // Selected when state.role is null, meaning no role filter; tapping it clears the filter with
    // setRole(null).
    item {
        FilterChip(
            selected = state.value.role == null,
            onClick = { viewModel.setRole(null) },
            label = { Text(stringResource(Res.string.admin_filter_all)) },
        )
    }
    // One chip per Role enum entry, in declaration order. Because state.role is either null or one
    // role, exactly one chip in the row is selected at a time.
    items(Role.entries) { role ->
        FilterChip(
            selected = state.value.role == role,
            onClick = { viewModel.setRole(role) },
            label = { Text(roleLabel(role)) },
        )
    }
}

// The dialog cannot be dismissed while a switch is in progress.
private fun onAdminUsersDialogDismiss(vm: AdminUsersViewModel, state: State<AdminUsersState>) {
    if (!state.value.switching) {
        vm.dismiss()
    }
}

/**
 * viewAs takes no argument, so the target comes from the view model's own state. The button is
 * disabled while switching, so a second tap cannot start another switch.
 */
@Composable
private fun AdminUsersDialogConfirmButton(vm: AdminUsersViewModel, state: State<AdminUsersState>) {
    TextButton(
        onClick = vm::viewAs,
        enabled = !state.value.switching,
    ) {
        Text(stringResource(Res.string.admin_users_switch_confirm))
    }
}

/**
 * Disabled while switching, matching the guard in onAdminUsersDialogDismiss.
 */
@Composable
private fun DismissButton(vm: AdminUsersViewModel, state: State<AdminUsersState>) {
    TextButton(onClick = vm::dismiss, enabled = !state.value.switching) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun ConfirmDialogText(
    user: AdminUser,
    state: State<AdminUsersState>,
) {
    Column {
        // Falls back to the email only when displayName is null; a blank but non-null displayName
        // is shown as it is.
        Text(stringResource(Res.string.admin_view_as_confirm, user.displayName ?: user.email))
        // A switch error, when present, is drawn in error colour under the prompt inside the
        // dialog.
        val switchError = state.value.switchError
        if (switchError != null) {
            Text(actionErrorText(switchError), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
private fun UserRow(user: AdminUser, onViewAs: () -> Unit) {
    // Example: studentId "S12" gives "S12 · <email> · <role label>". A null or blank studentId
    // leaves "<email> · <role label>".
    val details = listOfNotNull(
        user.studentId?.takeIf { it.isNotBlank() },
        user.email,
        roleLabel(user.role),
    ).joinToString(" \u00b7 ")

    // The row responds to taps only when canBeViewed holds; the trailing button applies the same
    // check, so the two never disagree.
    ListItem(
        modifier = if (user.canBeViewed) Modifier.clickable(onClick = onViewAs) else Modifier,
        headlineContent = { userRowTitle(user) },
        supportingContent = { userRowDetails(user, details) },
        trailingContent = { userRowViewButton(user, onViewAs) },
    )
}

@Composable
private fun userRowTitle(user: AdminUser) {
    Text(user.displayName ?: user.email)
}

@Composable
private fun userRowDetails(
    user: AdminUser,
    details: String,
) {
    Column {
        // Shown on its own line only when non-blank.
        user.displayNameKm?.takeIf { it.isNotBlank() }?.let { Text(it) }
        Text(details, style = MaterialTheme.typography.bodySmall)
        // Inactive accounts get the disabled label and also fail canBeViewed, so they offer no
        // "view as" action.
        if (!user.active) {
            Text(stringResource(Res.string.admin_users_disabled), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Shows the "view as" button only for users that can be viewed. */
@Composable
private fun userRowViewButton(user: AdminUser, onViewAs: () -> Unit) {
    if (user.canBeViewed) {
        OutlinedButton(
            onClick = onViewAs,
            content = { Text(stringResource(Res.string.admin_view_as)) },
        )
    }
}

/**
 * Shows a loading indicator, the empty message, or the lazy list of rows with a tail that shows
 * the error banner, or a **Load more** control (spinner while the next page loads) when the list
 * reports more pages.
 */
@Composable
private fun <T> PagedColumn(
    list: PagedList<T>,
    empty: String,
    onRetry: () -> Unit,
    onMore: () -> Unit,
    key: (T) -> Any,
    row: @Composable (T) -> Unit,
) {
    // The full-screen spinner appears only before any item exists. Once items are shown, progress
    // appears in the tail row instead.
    if (list.items.isEmpty() && list.loading) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { CircularProgressIndicator() }
    } else if (list.items.isEmpty() && list.error == null) {
        // An empty list with an error skips this branch, so the list below shows only the retry
        // banner.
        MessagePage(message = empty)
    } else {
        // The bottom content padding keeps the tail row clear of the screen edge.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            // The caller's key function gives each row a stable lazy-list key.
            items(list.items, key = key) { row(it) }
            // Tail item: retry on error, otherwise ask for the next page.
            item {
                val error = list.error
                if (error != null) {
                    ErrorBanner(error, onRetry, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                } else if (list.hasMore) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (list.loading) {
                            CircularProgressIndicator()
                        } else {
                            TextButton(onClick = onMore, content = { Text(stringResource(Res.string.load_more)) })
                        }
                    }
                    // Runs when the tail row first enters composition and again each time the item
                    // count changes while it stays composed. With 20 items visible down to the
                    // tail, onMore fires; if the next page brings the count to 40 and the tail is
                    // still visible, it fires again. It sits only in the hasMore branch, so an
                    // error or a final page stops automatic loading.
                    LaunchedEffect(list.items.size) { onMore() }
                }
            }
        }
    }
}

// ---- Feedback -------------------------------------------------------------

/**
 * Admin list of in-app feedback, with a confirmation dialog for the item
 * picked from the list.
 */
@Composable
fun AdminFeedbackScreen(onBack: () -> Unit) {
    val viewModel: AdminFeedbackViewModel = koinViewModel()
    val state = viewModel.state.collectAsStateWithLifecycle()
    // Item awaiting confirmation; the dialog is shown while it is non-null.
    val confirm = remember { mutableStateOf<FeedbackItem?>(null) }
    AppScaffold(
        stringResource(Res.string.admin_feedback_title),
        onBack,
    ) { padding ->
        AdminFeedbackContent(viewModel, state, confirm, padding)
    }

    // Only the Cancel button and dismissal set this back to null; the confirm button clears it too
    // before starting the switch.
    confirm.value?.let { item ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = { ViewAsButton(viewModel, item, confirm) },
            dismissButton = { CancelButton(confirm) },
            text = { ConfirmText(item) },
        )
    }
}

/** Content of the admin feedback screen: status filter chips, the error line and the paged list. */
@Composable
private fun AdminFeedbackContent(
    viewModel: AdminFeedbackViewModel,
    state: State<AdminFeedbackState>,
    confirm: MutableState<FeedbackItem?>,
    padding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only two filters are offered: NEW, and none (null) for every status.
            FilterChip(
                selected = state.value.status == FeedbackStatus.NEW,
                onClick = { viewModel.setStatus(FeedbackStatus.NEW) },
                label = { Text(stringResource(Res.string.admin_feedback_filter_new)) },
            )
            FilterChip(
                selected = state.value.status == null,
                onClick = { viewModel.setStatus(null) },
                label = { Text(stringResource(Res.string.admin_feedback_filter_all)) },
            )
        }
        // An action error takes precedence over an error from switching to view as the sender.
        (state.value.actionError ?: state.value.switchError)?.let {
            Text(
                actionErrorText(it),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Arguments are in order: the empty message, reload as the retry action, loadMore for
        // paging, and feedbackKey for row keys.
        PagedColumn(
            state.value.list,
            stringResource(Res.string.admin_feedback_empty),
            viewModel::reload,
            viewModel::loadMore,
            ::feedbackKey,
        ) { item ->
            AdminFeedbackItem(viewModel, confirm, item)
        }
    }
}

/**
 * Returns the item's id as the lazy-list key, so a row keeps its identity when its status changes
 * or more pages are appended.
 */
private fun feedbackKey(item: FeedbackItem): Any = item.id

@Composable
private fun AdminFeedbackItem(
    viewModel: AdminFeedbackViewModel,
    confirm: MutableState<FeedbackItem?>,
    item: FeedbackItem,
) {
    // Keyed on viewModel and item, so a new lambda is built only when either changes by equals.
    // Otherwise FeedbackCard receives the same instance.
    val onToggleDone = remember(viewModel, item) { { viewModel.toggleDone(item) } }
    // Captures the screen's remembered confirm holder, so tapping "view as" on any card opens the
    // one dialog in AdminFeedbackScreen.
    val onViewAs = remember(item) { { confirm.value = item } }
    FeedbackCard(item, onToggleDone, onViewAs)
}

@Composable
private fun FeedbackCard(
    item: FeedbackItem,
    onToggleDone: () -> Unit,
    onViewAs: () -> Unit,
) {
    val isBug = item.kind == FeedbackKind.BUG
    // The current app language is passed down for the date-time formatting of createdAt.
    val language = LocalAppLanguage.current
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            FeedbackCardContent(
                item, isBug, language,
                onViewAs = onViewAs,
                onToggleDone = onToggleDone,
            )
        }
    }
}

// Card body for one feedback entry: kind header, author, contact and time, message,
// device line and the admin actions.
@Composable
private fun FeedbackCardContent(
    item: FeedbackItem,
    bug: Boolean,
    language: AppLanguage,
    onViewAs: () -> Unit,
    onToggleDone: () -> Unit,
) {
    // Any kind other than BUG gets the lightbulb icon, the primary colour and the feedback label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (bug) Icons.Default.BugReport else Icons.Default.Lightbulb,
            null,
            tint = if (bug) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        )
        Text(
            stringResource(if (bug) Res.string.feedback_kind_bug else Res.string.feedback_kind_feedback),
            Modifier.padding(start = 8.dp).weight(1f),
            style = MaterialTheme.typography.labelLarge,
        )
        // The done badge appears only for DONE; other statuses show no badge.
        if (item.status == FeedbackStatus.DONE) {
            Text(
                stringResource(Res.string.admin_feedback_status_done),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    // Example: userName "Ana" with a role gives "Ana · <role label>". A blank name and null role
    // give an empty line that is still laid out.
    val who = listOfNotNull(item.userName.takeIf { it.isNotBlank() }, item.userRole?.let { roleLabel(it) })
        .joinToString(" · ")
    Text(who, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
    // Email and the formatted creation time, either of which is dropped when blank or null.
    val contact = listOfNotNull(item.userEmail.takeIf { it.isNotBlank() }, item.createdAt?.let {
        DateFormats.dateTime(it, language)
    }).joinToString(" · ")
    Text(contact, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Text(item.message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
    // Nulls are skipped, so when all three fields are null the string is empty and the line below
    // is omitted.
    val device = listOfNotNull(item.platform, item.appVersion, item.deviceModel).joinToString(" · ")
    if (device.isNotEmpty()) {
        Text(
            device,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.End,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) {
        // "View as" is only offered for authors with a non-admin role.
        if (item.userRole != null && item.userRole != Role.ADMIN) {
            // This only records the item for confirmation; the switch starts from the dialog's
            // confirm button.
            TextButton(onClick = onViewAs) {
                Icon(Icons.Default.Visibility, null)
                Text(stringResource(Res.string.admin_view_as), Modifier.padding(start = 4.dp))
            }
        }
        // The same button marks the item done or reopens it; its label comes from
        // StatusButtonText.
        TextButton(onClick = onToggleDone) { StatusButtonText(item) }
    }
}

/**
 * The dialog has already closed when viewAsSender runs, so a failure cannot appear here.
 * AdminFeedbackContent shows state.switchError under the chips instead, unless an action error
 * takes its place.
 */
@Composable
private fun ViewAsButton(
    viewModel: AdminFeedbackViewModel,
    item: FeedbackItem,
    confirm: MutableState<FeedbackItem?>,
) {
    // Closes the confirmation dialog, then starts viewing as the sender.
    TextButton(
        onClick = {
            confirm.value = null
            viewModel.viewAsSender(item)
        },
    ) { Text(stringResource(Res.string.admin_view_as_start)) }
}

@Composable
private fun CancelButton(confirm: MutableState<FeedbackItem?>) {
    // Cancel only closes the confirmation dialog.
    TextButton(onClick = { confirm.value = null }) {
        Text(stringResource(Res.string.action_cancel))
    }
}

/**
 * Unlike ConfirmDialogText, this prompt reads no view-model state, so it never shows an error
 * line.
 */
@Composable
private fun ConfirmText(item: FeedbackItem) {
    // Show the name when the row contains one, otherwise fall back to the email.
    val displayName = item.userName.ifBlank { item.userEmail }
    // Example: a blank userName with userEmail "a@b" shows the prompt with "a@b".
    Text(stringResource(Res.string.admin_view_as_confirm, displayName))
}

/** Status-dependent action text of a feedback card. */

@Composable
private fun RowScope.StatusButtonText(
    item: FeedbackItem,
) {
    // Status NEW gives the "done" action; any other status, including DONE, gives "reopen".
    Text(
        stringResource(
            if (item.status == FeedbackStatus.NEW) {
                Res.string.admin_feedback_done
            } else {
                Res.string.admin_feedback_reopen
            },
        ),
    )
}
