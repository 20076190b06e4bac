package edu.branevia.gicitc.app.feature.courses

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.data.repo.DownloadItem
import edu.branevia.gicitc.app.data.repo.DownloadKind

internal class DownloadItemListContent(
    private val items: List<DownloadItem>,
    private val onOpen: (DownloadItem) -> Unit,
    private val language: AppLanguage,
    private val toDelete: MutableState<DownloadItem?>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, so the list's item count has to equal items.size; otherwise
        // this throws IndexOutOfBoundsException.
        val item = this.items[index]
        ListItem(
            headlineContent = downloadItemHeadline(item),
            modifier = Modifier.clickable(
                enabled = true,
                role = null,
                onClick = { onOpen(item) }
            ),
            overlineContent = if (item.kind == DownloadKind.PDF) null else when (item.kind) {
                // Outer braces are the branch body; the inner lambda is the slot content.
                DownloadKind.SLIDES -> { { Text("Slides") } }
                DownloadKind.LAB -> { { Text("Lab") } }
                // Never reached: PDF items get null above; this branch only keeps the when
                // expression exhaustive.
                DownloadKind.PDF -> throw NoWhenBranchMatchedException()
            },
            supportingContent = downloadItemSupporting(item, language),
            leadingContent = downloadItemLeading(item),
            trailingContent = downloadItemTrailing(item, toDelete)
        )
    }
}
