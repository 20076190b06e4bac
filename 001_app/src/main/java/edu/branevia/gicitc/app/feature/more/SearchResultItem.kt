package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.data.api.SearchHit

internal class SearchResultItem(
    private val items: List<Any?>,
    private val openLink: (SearchHit) -> Unit,
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a SearchHit.
        val hit = items[index] as SearchHit
        ListItem(
            headlineContent = { SearchHitHeadline(hit) },
            supportingContent = { SearchHitSupportingContent(hit, language).invoke() },
            overlineContent = { SearchHitOverline(hit) },
            modifier = Modifier.clickable(onClick = remember(openLink, hit) { SearchHitClickAction(openLink, hit) }),
        )
    }
}
