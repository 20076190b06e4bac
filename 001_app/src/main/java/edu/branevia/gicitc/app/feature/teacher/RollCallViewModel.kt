package edu.branevia.gicitc.app.feature.teacher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.repo.TeacherRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Roll call for one class session. The draft is the whole class, rebuilt from
 * [TeacherRepository.live]; a reload is merged into the existing draft via [RollCallDraft.rebase].
 * Saving sends only the changed rows, with `close` chosen by the caller.
 */
class RollCallViewModel(
    private val sessionId: Long,
    private val teacher: TeacherRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(RollCallState())
    val state: StateFlow<RollCallState> = _state.asStateFlow()

    init {
        load()
    }

    /** (Re)fetch the live session. */
    fun load() {
        // Clear the previous error before fetching so a stale message is not shown during a
        // reload.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Cancellation propagates; other failures become the error state.
            val result = try {
                Result.success(teacher.live(sessionId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { live ->
                    _state.update {
                        it.copy(
                            loading = false,
                            session = live.session,
                            draft = it.draft?.rebase(live.records) ?: RollCallDraft(live.records),
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = ErrorMapper.map(e)) } }
        }
    }

    /** Mark one row. No-op unless the state is editable. */
    fun setStatus(userId: Long, status: AttendanceStatus) {
        // Checked against the current value before updating; a null draft makes the update a
        // no-op.
        if (!_state.value.editable) return
        _state.update { it.copy(draft = it.draft?.set(userId, status)) }
    }

    /** Bulk-fill every unmarked row PRESENT. */
    fun markUnmarkedPresent() {
        if (!_state.value.editable) return
        _state.update { it.copy(draft = it.draft?.markUnmarkedPresent()) }
    }

    /**
     * Save the changed rows; [close] is passed on to close the session.
     * Note that `close = true` with no pending edits is still a valid call, so the early-out
     * only skips an empty save when no close is requested.
     */
    fun save(close: Boolean) {
        val current = _state.value
        val draft = current.draft ?: return
        if (!current.editable) return
        // Captured once; these exact rows are sent and later removed from the pending set.
        val entries = draft.entries()
        if (entries.isEmpty() && !close) return
        _state.update { it.copy(saving = true, saveError = null) }
        viewModelScope.launch {
            val result = try {
                Result.success(teacher.rollCall(sessionId, entries, close))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { live ->
                    _state.update { s ->
                        val current = s.draft ?: draft
                        val rebased = current.rebase(live.records)
                        s.copy(
                            saving = false,
                            savedCount = entries.size,
                            session = live.session,
                            draft = RollCallDraft(rebased.records, rebased.changes - entries.map { it.userId }.toSet()),
                            closed = close || live.session.state == SessionState.CLOSED,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(saving = false, saveError = ErrorMapper.map(e)) } }
        }
    }

    /** Clears the one-shot save messages once they have been shown. */
    fun messagesShown() {
        _state.update { it.copy(saveError = null, savedCount = null) }
    }
}
