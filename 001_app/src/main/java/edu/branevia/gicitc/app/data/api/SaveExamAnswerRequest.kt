/*
 * Serializable request body for one exam answer: a list of selected integers, free text, or both,
 * each defaulting to null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SaveExamAnswerRequest(
    val selected: List<Int>? = null,
    val text: String? = null
)
