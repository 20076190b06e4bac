package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.data.api.AdminUser
import edu.branevia.gicitc.app.data.api.FeedbackItem
import edu.branevia.gicitc.app.ui.common.ErrorBanner

/** Shows the "view as" button only for users that can be viewed. */
@Composable
private fun userRowViewButton(user: AdminUser, onViewAs: () -> Unit) {
    if (user.canBeViewed) {
        OutlinedButton(
            onClick = onViewAs,
            content = { LabelText("View as") },
        )
    }
}

/** Appends a [PagedList]: an error banner (when present), one row per item, and a **Load
 *  more** control (button → spinner while the next page loads) when the list reports more pages. */
private fun <T> LazyListScope.addPagedItems(
    list: PagedList<T>,
    key: ((T) -> Any)?,
    onRetry: () -> Unit,
    onMore: () -> Unit,
    row: @Composable (T) -> Unit,
) {
    list.error?.let { err ->
        item("error") {
            ErrorBanner(err, onRetry, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
    }
    items(list.items, key = key) { row(it) }
    // The control needs at least one loaded item, so an empty list that still reports more pages
    // shows no "Load more".
    if (list.hasMore && list.items.isNotEmpty()) {
        item("more") {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // While a page loads, the spinner replaces the button, so onMore cannot fire again
                // until loading ends.
                if (list.loading) {
                    CircularProgressIndicator()
                } else {
                    TextButton(onClick = onMore, content = { LabelText("Load more") })
                }
            }
        }
    }
}

/**
 * Ids must be unique within the list, since duplicate keys in a lazy list throw.
 */
private fun feedbackKey(item: FeedbackItem): Any = item.id

@Composable
private fun AdminFeedbackItem(
    viewModel: AdminFeedbackViewModel,
    confirmDelegate: MutableState<FeedbackItem?>,
    item: FeedbackItem,
) {
    // Keyed on both, so a changed item or view model gets a new callback.
    val onToggleDone = remember(viewModel, item) { { viewModel.toggleDone(item) } }
    val onViewAs = remember(item) { { confirmDelegate.value = item } }
    FeedbackCard(item, onToggleDone, onViewAs)
}
