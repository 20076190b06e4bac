package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.data.api.FeedbackStatus
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.admin_feedback_empty
import edu.branevia.gicitc.app.resources.admin_feedback_filter_all
import edu.branevia.gicitc.app.resources.admin_feedback_filter_new
import edu.branevia.gicitc.app.ui.common.actionErrorText
import org.jetbrains.compose.resources.stringResource

/** Content of the admin feedback screen: status filter chips, the error line and the paged list. */
@Composable
private fun AdminFeedbackContent(
    viewModel: AdminFeedbackViewModel,
    state: State<AdminFeedbackState>,
    confirm: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // The outer padding is applied once to the whole column, so the chips, error line and list all
    // sit inside it.
    Column(Modifier.fillMaxSize().padding(padding)) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected only when its status equals the current one, so a status other
            // than NEW or null leaves neither chip selected.
            FilterChip(
                selected = state.value.status == FeedbackStatus.NEW,
                onClick = { viewModel.setStatus(FeedbackStatus.NEW) },
                label = { Text(stringResource(Res.string.admin_feedback_filter_new)) },
            )
            // A null status means no filter and is shown as the "All" chip.
            FilterChip(
                selected = state.value.status == null,
                onClick = { viewModel.setStatus(null) },
                label = { Text(stringResource(Res.string.admin_feedback_filter_all)) },
            )
        }
        // An action error takes precedence over an error from switching the filter.
        (state.value.actionError ?: state.value.switchError)?.let {
            Text(
                actionErrorText(it),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Items are keyed by their id, and the same confirm state is passed to every card rather
        // than one per item.
        PagedColumn(
            state.value.list,
            stringResource(Res.string.admin_feedback_empty),
            viewModel::refresh,
            viewModel::loadMore,
            { it.id },
        ) { item ->
            FeedbackItemCard(viewModel, confirm, item)
        }
    }
}
