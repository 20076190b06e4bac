package edu.branevia.gicitc.app.feature.more

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.SearchHit

internal class SearchHitSupportingContent(
    private val hit: SearchHit,
    private val language: AppLanguage,
) {
    /**
     * A missing snippet or update time is dropped, so the separator only appears between two
     * present parts.
     */
    val parts = listOfNotNull(
        hit.snippet,
        hit.updatedAt?.let { DateFormats.shortDate(it, language) },
    )

    @Composable
    operator fun invoke() {
        Text(parts.joinToString(separator = " \u00b7 "), maxLines = 3)
    }
}
