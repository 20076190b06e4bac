/*
 * Holds one course as kotlinx serialization decodes it, with bilingual titles and descriptions,
 * nested chapters and materials, and the caller's role and offering, where present.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, slug or titleEn; any other absent field takes its default, so a
 * payload lacking chapters yields an empty list and chapterCount 0.
 */
@Serializable
data class CourseDetail(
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
    val descriptionEn: String? = null,
    val descriptionKm: String? = null,
    val outcomes: List<String> = emptyList(),
    val siteUrl: String? = null,
    val chapters: List<Chapter> = emptyList(),
    val materials: List<Material> = emptyList(),
    val myRole: CourseRole? = null,
    val myOfferingId: Long? = null,
)
