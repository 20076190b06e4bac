package edu.branevia.gicitc.app.feature.more

import edu.branevia.gicitc.app.data.api.SearchHit
import edu.branevia.gicitc.app.data.api.UiError

/** UI state of the search sheet. */
data class SearchState(
    val query: String = "",
    /** null = all content types. */
    val type: String? = null,
    val hits: List<SearchHit> = emptyList(),
    /** Whether a search has been run. */
    val searched: Boolean = false,
    val loading: Boolean = false,
    val hasMore: Boolean = false,
    val error: UiError? = null,
)
