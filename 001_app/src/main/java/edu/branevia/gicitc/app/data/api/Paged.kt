package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** A page of content together with its paging information. */
@Serializable
data class Paged<T>(
    val content: List<T> = emptyList(),
    val page: PageInfo = PageInfo(),
) {
    /**
     * Page numbers count from zero: page 2 of 3 is last, and zero total pages also counts as last.
     */
    val isLast: Boolean get() = page.number + 1 >= page.totalPages
}
