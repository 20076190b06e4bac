package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.data.api.AdminUser
import edu.branevia.gicitc.app.data.api.FeedbackItem
import edu.branevia.gicitc.app.data.api.FeedbackKind
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.admin_feedback_title
import edu.branevia.gicitc.app.resources.admin_filter_all
import edu.branevia.gicitc.app.resources.dialog_feedback_done_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

// ---- Feedback -------------------------------------------------------------

/**
 * Admin list of in-app feedback, with a confirmation dialog for the item
 * picked from the list.
 */
@Composable
fun AdminFeedbackScreen(onBack: () -> Unit) {
    val viewModel: AdminFeedbackViewModel = koinViewModel()
    // The whole `State` is passed on rather than its value, so it is read inside the children that
    // use it. Collection pauses while the screen is below STARTED.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // Item awaiting confirmation; the dialog is shown while it is non-null.
    val confirm = remember { mutableStateOf<FeedbackItem?>(null) }
    AppScaffold(
        stringResource(Res.string.admin_feedback_title),
        onBack,
    ) { padding ->
        AdminFeedbackContent(viewModel, state, confirm, padding)
    }

    // The dialog sits outside the scaffold so it overlays the whole screen. `let` captures one
    // non-null item, so the buttons act on the item that opened the dialog. Every close path
    // resets `confirm` to null, which hides the dialog.
    confirm.value?.let { item ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = { ConfirmButton(viewModel, item, confirm) },
            dismissButton = { DismissButton(confirm) },
            title = { Text(stringResource(Res.string.dialog_feedback_done_title)) },
            text = { ConfirmDialogText(item) },
        )
    }
}

@Composable
private fun FeedbackCard(
    item: FeedbackItem,
    onToggleDone: () -> Unit,
    onViewAs: () -> Unit,
) {
    val isBug = item.kind == FeedbackKind.BUG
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

// ---- Users ----------------------------------------------------------------

/** Role filter: an "all roles" chip, then one chip per [Role]. */
private fun LazyListScope.roleFilterChips(
    viewModel: AdminUsersViewModel,
    state: State<AdminUsersState>,
) {
    // Exactly one chip is selected at a time, because `role` is either null ("all") or one of
    // `Role.entries`.
    item {
        FilterChip(
            selected = state.value.role == null,
            onClick = { viewModel.setRole(null) },
            label = { Text(stringResource(Res.string.admin_filter_all)) },
        )
    }
    items(Role.entries) { role ->
        FilterChip(
            selected = state.value.role == role,
            onClick = { viewModel.setRole(role) },
            label = { Text(roleLabel(role)) },
        )
    }
}

/** One row per user, keyed by id; the row's action starts "view as" for that user. */
private fun LazyListScope.userItems(
    viewModel: AdminUsersViewModel,
    users: List<AdminUser>,
) {
    // Keys must be unique within the list, so two users with the same id would make the lazy list
    // throw. Keying by id keeps each row's state attached to its user when the list is re-sorted
    // or filtered.
    items(users, key = { it.id }) { user ->
        UserRow(user, onViewAs = { viewModel.askViewAs(user) })
    }
}
