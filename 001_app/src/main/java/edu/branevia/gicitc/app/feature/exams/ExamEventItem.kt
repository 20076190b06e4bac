/*
 * Renders one lazy-list row by treating the item at the index as an ExamEvent and passing it to
 * EventCard. EventCard also gets the photo URL from the view model and a contest action tied to
 * the shared message and contesting states.
 */
package edu.branevia.gicitc.app.feature.exams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import edu.branevia.gicitc.app.data.api.ExamEvent

internal class ExamEventItem(
    private val items: List<Any?>,
    private val viewModel: ExamEventsViewModel,
    private val messageState: MutableState<String>,
    private val contestingState: MutableState<ExamEvent?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that is not an ExamEvent throws ClassCastException here, as does an
        // out-of-range index.
        val event = items[index] as ExamEvent
        val photo = viewModel.photoUrl(event)
        // The click action is rebuilt only when the event instance changes.
        val onContest = remember(event) {
            ContestClickAction(event, messageState, contestingState)
        }
        EventCard(event = event, photoUrl = photo, onContest = onContest)
    }
}
