/*
 * Loads an exam's events into a state flow and lets the user contest one event, swapping in the
 * event the repository returns. Construction starts the first load. Load and contest run in
 * viewModelScope and map failures through ErrorMapper into separate error fields. The sending flag
 * blocks a second contest until the first ends, and contestErrorShown clears contestError.
 */
package edu.branevia.gicitc.app.feature.exams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.ExamEvent
import edu.branevia.gicitc.app.data.repo.ExamRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Event timeline of an exam, with contesting of single events.
 * Contest messages are trimmed and cut to 500 characters.
 */
class ExamEventsViewModel(
    private val examId: Long,
    private val exams: ExamRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ExamEventsState())
    val state: StateFlow<ExamEventsState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Only the error is cleared, so an already loaded list stays visible during a reload until
        // the new result arrives.
        _state.update { it.copy(error = null) }

        viewModelScope.launch {
            runSuspendCatching { exams.events(examId) }
                .onSuccess { events -> _state.update { it.copy(events = events, error = null) } }
                .onFailure { e -> _state.update { it.copy(error = ErrorMapper.map(e)) } }
        }
    }

    /** URL of an event's photo, if there is one. */
    fun photoUrl(event: ExamEvent): String? = exams.photoUrl(event)

    fun contest(event: ExamEvent, message: String, done: () -> Unit) {
        val text = message.trim()
        // Blank messages and calls made while a contest is running return at once, and done is not
        // called.
        if (text.isEmpty() || _state.value.sending) return

        _state.update { it.copy(sending = true, contestError = null) }

        viewModelScope.launch {
            // The message "  late  " is sent as "late", then cut to MAX_CONTEST_MESSAGE
            // characters.
            runSuspendCatching { exams.contest(event.id, text.take(MAX_CONTEST_MESSAGE)) }
                .onSuccess { changed ->
                    _state.update { s ->
                        s.copy(
                            sending = false,
                            events = s.events?.map { if (it.id == changed.id) changed else it },
                        )
                    }
                    // Runs only on success, after the contested event has been replaced in the
                    // list.
                    done()
                }
                .onFailure { e -> _state.update { it.copy(sending = false, contestError = ErrorMapper.map(e)) } }
        }
    }

    fun contestErrorShown() = _state.update { it.copy(contestError = null) }
}
