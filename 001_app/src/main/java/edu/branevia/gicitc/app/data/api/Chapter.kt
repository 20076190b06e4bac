/*
 * Serializable chapter record; only number and English title are required when decoding.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let folder, links and quiz count be omitted from input.
 */
@Serializable
data class Chapter(
    val number: Int,
    val folder: String = "",
    val titleEn: String,
    val slidesUrl: String? = null,
    val labUrl: String? = null,
    val pdfUrl: String? = null,
    val quizQuestionCount: Int = 0,
)
