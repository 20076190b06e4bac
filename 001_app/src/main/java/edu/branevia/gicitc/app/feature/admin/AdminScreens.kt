package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.clickable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.data.api.AdminUser
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.feature.more.roleLabel
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.admin_users_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

// Only active non-admin accounts can be opened in "view as" mode.
val AdminUser.canBeViewed: Boolean get() = active && role != Role.ADMIN

@Composable
fun AdminUsersScreen(onBack: () -> Unit) {
    val viewModel = koinViewModel<AdminUsersViewModel>()
    val state by viewModel.state.collectAsStateWithLifecycle()
    AppScaffold(stringResource(Res.string.admin_users_title), onBack) { padding ->
        AdminUsersContent(viewModel, state, padding)
    }

    // The confirmation dialog exists only while state.confirm holds a user; clearing it removes
    // the dialog.
    state.confirm?.let { user ->
        AlertDialog(
            onDismissRequest = { dismissConfirm(viewModel, state) },
            confirmButton = { ConfirmButton(viewModel, state) },
            dismissButton = { DismissButton(viewModel, state) },
            title = { ConfirmDialogTitle() },
            text = { ConfirmDialogText(user, state) },
        )
    }
}

@Composable
private fun UserRow(user: AdminUser, onViewAs: () -> Unit) {
    // A blank student ID is dropped like a null one, so no empty segment or doubled separator
    // appears; all three parts give "id · email · role".
    val details = listOfNotNull(
        user.studentId?.takeIf { it.isNotBlank() },
        user.email,
        roleLabel(user.role),
    ).joinToString(" \u00b7 ")

    // Only viewable users get a click target on the whole row; for others the row ignores taps.
    ListItem(
        modifier = if (user.canBeViewed) Modifier.clickable(onClick = onViewAs) else Modifier,
        headlineContent = { UserRowHeadline(user) },
        supportingContent = { UserRowSupporting(user, details) },
        trailingContent = { UserRowTrailing(user, onViewAs) },
    )
}
