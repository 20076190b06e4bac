package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.data.api.AdminUser
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.admin_users_disabled
import edu.branevia.gicitc.app.resources.admin_view_as_confirm
import edu.branevia.gicitc.app.ui.common.actionErrorText
import org.jetbrains.compose.resources.stringResource

@Composable
private fun adminUsersSwitchButton(
    viewModel: AdminUsersViewModel,
    state: androidx.compose.runtime.State<AdminUsersState>,
) {
    // Remembering the bound reference keeps one onClick instance while viewModel stays the same,
    // instead of a new object each recomposition.
    val onClick = remember(viewModel) { viewModel::confirmSwitch }
    // Disabled while a switch is running, so repeated taps cannot start another.
    TextButton(onClick = onClick, enabled = !state.value.switching) { adminUsersSwitchLabel() }
}

@Composable
private fun adminUserItem(
    user: AdminUser,
    state: androidx.compose.runtime.State<AdminUsersState>,
) {
    Column {
        Text(stringResource(Res.string.admin_view_as_confirm, user.displayName ?: user.email))
        // Copied to a local so the null check smart-casts; a property read through state.value
        // cannot be.
        val switchError = state.value.switchError
        if (switchError != null) {
            Text(actionErrorText(switchError), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
        }
    }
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
        // A null or blank value adds no line.
        user.displayNameKm?.takeIf { it.isNotBlank() }?.let { Text(it) }
        Text(details, style = MaterialTheme.typography.bodySmall)
        if (!user.active) {
            Text(stringResource(Res.string.admin_users_disabled), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
