package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Paging of a [Paged] result; [number] counts from zero. */
@Serializable
data class PageInfo(
    val size: Int = 0,
    val number: Int = 0,
    val totalElements: Long = 0,
    val totalPages: Int = 0,
)
