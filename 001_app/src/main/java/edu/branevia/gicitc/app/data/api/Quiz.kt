/*
 * Holds one chapter's quiz as serializable data; every field has a default, so missing keys still
 * decode.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class Quiz(
    val courseSlug: String = "",
    val chapterNumber: Int = 0,
    val title: String = "",
    val answersIncluded: Boolean = false,
    val questions: List<Question> = emptyList())
