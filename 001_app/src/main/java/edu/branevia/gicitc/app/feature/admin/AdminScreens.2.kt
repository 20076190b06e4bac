package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.ui.common.MessagePage

/** Shows a loading indicator, the empty message, or the lazy list of rows. */
@Composable
private fun <T> PagedColumn(
    list: PagedList<T>,
    empty: String,
    onRetry: () -> Unit,
    onMore: () -> Unit,
    key: (T) -> Any,
    row: @Composable (T) -> Unit,
) {
    if (list.items.isEmpty() && list.loading) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { CircularProgressIndicator() }
    } else if (list.items.isEmpty() && list.error == null) {
        // An empty list with an error skips this branch, so the list below shows only the retry
        // button.
        MessagePage(message = empty)
    } else {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            // Keys must be unique across rows, because Compose rejects duplicate keys in a lazy
            // list.
            items(list.items, key = key) { row(it) }
            // Tail item: retry on error, otherwise ask for the next page.
            item {
                val error = list.error
                if (error != null) {
                    TextButton(onClick = onRetry) { Text(error) }
                } else {
                    // Keyed on the item count, so reaching the tail requests one page per list
                    // size. A page that adds no rows triggers no further request until the tail
                    // leaves and re-enters composition.
                    LaunchedEffect(list.items.size) { onMore() }
                }
            }
        }
    }
}
