/*
 * Holds one course's summary for decoding with kotlinx.serialization, where any field with a
 * default may be missing from the input.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only id, slug and titleEn lack defaults, so decoding fails if any of them is missing.
 */
@Serializable
data class CourseCard(
    val id: Long,
    val code: String = "",
    val slug: String,
    val titleEn: String,
    val titleKm: String? = null,
    val credits: Int? = null,
    val creditsExact: Double? = null,
    val yearLevel: Int? = null,
    val semester: Int? = null,
    val tags: List<String> = emptyList(),
    val coverUrl: String? = null,
    val chapterCount: Int = 0,
)
