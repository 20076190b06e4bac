/*
 * Serializable exam question; every field except id has a default, so payloads may omit them.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExamQuestion(
    val id: Long,
    val number: Int = 0,
    val type: ExamQuestionType = ExamQuestionType.SHORT_TEXT,
    val text: String = "",
    val points: Double = 0.0,
    val options: List<ExamOption> = emptyList(),
)
