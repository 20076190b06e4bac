/*
 * Screen state holding loaded events, load and contest errors, and a sending flag, defaulting to
 * null or false.
 */
package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.ExamEvent
import edu.branevia.gicitc.app.data.api.UiError

data class ExamEventsState(
    val events: List<ExamEvent>? = null,
    val error: UiError? = null,
    val sending: Boolean = false,
    val contestError: UiError? = null,
)
