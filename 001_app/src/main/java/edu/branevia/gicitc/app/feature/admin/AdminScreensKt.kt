package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.admin_users_empty
import edu.branevia.gicitc.app.resources.admin_users_search_hint
import edu.branevia.gicitc.app.resources.admin_users_switch_confirm
import org.jetbrains.compose.resources.stringResource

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
        // Reading `state.value` here makes this content recompose whenever the state changes.
        val s = state.value
        // This field only shows `s.query`, so typed text appears only after `onQueryChange`
        // updates the state.
        OutlinedTextField(
            value = s.query,
            onValueChange = vm::onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text(stringResource(Res.string.admin_users_search_hint)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        )
        // The 16dp inset is set as content padding, not a modifier, so the chips scroll out to the
        // screen edges while the first and last chips still line up with the search field.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            adminUsersRowContent(vm, state, this)
        }
        PagedColumn(
            list = s.list,
            emptyText = stringResource(Res.string.admin_users_empty),
            onRetry = { vm.reload() },
            onRefresh = vm::onRefresh,
            key = { adminUserKey(it) },
        ) { user -> adminUserItem(vm, user) }
    }
}

// The dialog cannot be dismissed while a switch is in progress.
private fun onAdminUsersDialogDismiss(vm: AdminUsersViewModel, state: State<AdminUsersState>) {
    if (!state.value.switching) {
        vm.dismiss()
    }
}

@Composable
private fun AdminUsersDialogConfirmButton(vm: AdminUsersViewModel, state: State<AdminUsersState>) {
    // The button is disabled for the same `switching` flag that blocks dismissal, so a second
    // confirm cannot start while a switch is still running.
    TextButton(
        onClick = vm::confirmSwitch,
        enabled = !state.value.switching,
    ) {
        Text(stringResource(Res.string.admin_users_switch_confirm))
    }
}
