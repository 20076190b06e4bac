/*
 * Serializable question; fields missing on decode default to SINGLE type, no options and
 * teacherOnly false.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Question(
    val text: String,
    val type: QuestionType = QuestionType.SINGLE,
    val options: List<QuizOption> = emptyList(),
    val teacherOnly: Boolean = false,
)
