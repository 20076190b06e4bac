/*
 * Serializable answer option whose text is required, while correct stays null unless supplied.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class QuizOption(
    val text: String,
    val correct: Boolean? = null)
