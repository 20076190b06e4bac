/*
 * Serializable kinds of exam question; choice is false only for SHORT_TEXT and NUMBER.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class ExamQuestionType {
    SINGLE, MULTIPLE, TRUE_FALSE, SHORT_TEXT, NUMBER;

    val choice: Boolean get() = this == SINGLE || this == MULTIPLE || this == TRUE_FALSE
}
