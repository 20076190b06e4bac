package edu.branevia.gicitc.app.feature.exams

import androidx.compose.runtime.MutableState

import edu.branevia.gicitc.app.data.api.ExamEvent

// Clears the current message and marks the event as the one being contested.
internal class ContestClickAction(
    private val event: ExamEvent,
    private val messageState: MutableState<String>,
    private val contestingState: MutableState<ExamEvent?>,
) : () -> Unit {
    override fun invoke() {
        messageState.value = ""
        // Replaces any previously contested event; clicking the same event again only clears the
        // message.
        contestingState.value = event
    }
}
