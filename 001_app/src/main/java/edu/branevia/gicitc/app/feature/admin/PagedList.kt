package edu.branevia.gicitc.app.feature.admin

import edu.branevia.gicitc.app.data.api.UiError

/** Items of a page-numbered list with its paging and loading state. */
data class PagedList<T>(
    val items: List<T> = emptyList(),
    val nextPage: Int = 0,
    val hasMore: Boolean = true,
    val loading: Boolean = false,
    val error: UiError? = null,
)
