/*
 * Keeps the whole screen in one immutable state snapshot that observers collect, and changes it
 * only through update, so coroutines finishing at the same time don't lose each other's fields.
 * The initial load starts at construction. A rejected send can start a new load, so the load
 * fields and sendError may both change together.
 */
package edu.branevia.gicitc.app.feature.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ApiCodes
import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.RequestableSession
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Two-step state machine: [load] fetches the requestable sessions,
 * [toggle] edits the selection, [send] submits the request. Load and send
 * failures are kept in separate fields, so a send error keeps the selection.
 */
class NewAbsenceRequestViewModel(
    private val absences: AbsenceRepository,
) : ViewModel() {
    /**
     * Starts with loading = true because init launches a load at once.
     */
    private val _state = MutableStateFlow(NewAbsenceState())
    val state: StateFlow<NewAbsenceState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Clearing loadError makes a retry show progress instead of the earlier error.
        _state.update { it.copy(loading = true, loadError = null) }
        viewModelScope.launch {
            // Cancellation is rethrown; other failures become a failed Result.
            val result = try {
                Result.success(absences.requestableSessions())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { sessions ->
                    val allowed = sessions.sessions.filter(RequestableSession::requestable)
                        .map(RequestableSession::sessionId).toSet()
                    // Example: selected {1, 2, 3} and a reload where session 2 is no longer
                    // requestable leaves {1, 3}.
                    _state.update { s ->
                        s.copy(
                            sessions = sessions,
                            loading = false,
                            // Drop selections that are no longer requestable.
                            selected = s.selected.intersect(allowed),
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, loadError = ErrorMapper.map(e)) }
                }
        }
    }

    fun toggle(session: RequestableSession) {
        // Any edit clears sendError, so a message from an earlier attempt isn't shown for a
        // changed request.
        _state.update { it.copy(selected = it.selected.toggleSession(session), sendError = null) }
    }

    fun setReason(text: String) {
        // Cutting to 1000 characters keeps the text within the length limit that canSend checks on
        // the trimmed reason.
        _state.update { it.copy(reason = text.take(1000), sendError = null) }
    }

    fun send() {
        // The request is built from this snapshot, so edits made while it is in flight are not
        // sent.
        val current = _state.value
        // canSend is false while sending, which blocks a second submission before the first
        // finishes.
        if (!current.canSend) return
        _state.update { it.copy(sending = true, sendError = null) }
        viewModelScope.launch {
            // Cancellation is rethrown; other failures become a failed Result.
            val result = try {
                Result.success(absences.request(current.selected.toList(), current.reason))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { created -> _state.update { it.copy(sending = false, sent = created) } }
                .onFailure { e ->
                    val error = ErrorMapper.mapAbsence(e)
                    // Selection and reason stay as they were, so the user can retry without
                    // re-entering them.
                    _state.update {
                        it.copy(sending = false, sendError = error)
                    }
                    // Reload the sessions after these conflict codes.
                    if (e is ApiException && e.code in REFRESH_CODES) load()
                }
        }
    }

    private companion object {
        /**
         * A reload after one of these codes runs the intersect in load, which drops sessions that
         * are no longer requestable from the selection.
         */
        val REFRESH_CODES = setOf(
            ApiCodes.ALREADY_REQUESTED,
            ApiCodes.ALREADY_EXCUSED,
            ApiCodes.TOO_LATE,
            ApiCodes.TOO_EARLY,
            ApiCodes.SESSION_CANCELLED,
        )
    }
}
