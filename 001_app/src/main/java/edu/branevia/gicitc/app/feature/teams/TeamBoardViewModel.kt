package edu.branevia.gicitc.app.feature.teams

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.TeamBoard
import edu.branevia.gicitc.app.data.api.TeamMember
import edu.branevia.gicitc.app.data.api.TeamProfileRequest
import edu.branevia.gicitc.app.data.api.TeamRequest
import edu.branevia.gicitc.app.data.repo.TeamRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Team board state. Loads the board from the repository and refreshes it, and owns the member-tap selection, the
 * busy lock, the feedback notices, and the board actions (approvals, settings, representatives, deletion).
 */
class TeamBoardViewModel(
    private val offeringId: Long,
    private val setId: Long,
    private val teams: TeamRepository,
) : CachedScreenViewModel() {

    /** Loading state of the board. */
    val state: StateFlow<Loadable<TeamBoard>> = asLoadable(teams.board(offeringId, setId))

    /** The student selected for a move or swap (`null` when none is). */
    private val _selected = MutableStateFlow<Long?>(null)
    val selected: StateFlow<Long?> = _selected.asStateFlow()

    /** Whether a change is in flight; locks further changes until it finishes. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** One-shot feedback for the last change; consumed via [noticeShown]. */
    private val _notice = MutableStateFlow<BoardNotice?>(null)
    val notice: StateFlow<BoardNotice?> = _notice.asStateFlow()

    init {
        // One background refresh, started once every StateFlow above is initialised.
        refresh()
    }

    /** Refreshes the board in the background, keeping any cached data on screen. */
    fun refresh() {
        launchRefresh { teams.refreshBoard(offeringId, setId) }
    }

    /** Taps a member chip: selects, deselects, or swaps with the already selected student. */
    fun tap(member: TeamMember) {
        // Taps before the board has loaded are ignored. The outcome depends on both the current
        // selection and the tapped student.
        val board = state.value.data ?: return
        when (val tap = tapOnStudent(board, _selected.value, member.userId)) {
            is StudentTap.Select -> _selected.value = tap.userId
            StudentTap.Deselect -> _selected.value = null
            is StudentTap.Swap -> change(BoardDone.SWAPPED) { teams.swap(it, tap.first, tap.second) }
        }
    }

    fun clearSelection() { _selected.value = null }

    /** Moves the selected student to [teamId], or returns them to the unassigned pool on `null`. */
    fun moveSelected(teamId: Long?) {
        // With nothing selected, this does nothing.
        val student = _selected.value ?: return
        change(BoardDone.MOVED) { teams.move(it, student, teamId) }
    }

    /** Sets the selected student as their team's representative. */
    fun makeSelectedRepresentative() {
        // With nothing selected, this does nothing.
        val student = _selected.value ?: return
        change(BoardDone.REPRESENTATIVE) { teams.setRepresentative(it, student) }
    }

    /** Picks a representative per team. */
    fun pickRepresentatives() { change(BoardDone.PICKED) { teams.pickRepresentatives(it) } }

    /**
     * Every settings change reports the same SAVED notice.
     */
    fun setPublished(published: Boolean) { change(BoardDone.SAVED) { teams.update(it, published = published) } }

    fun setRequestsOpen(open: Boolean) { change(BoardDone.SAVED) { teams.update(it, requestsOpen = open) } }

    fun approve(request: TeamRequest, note: String) {
        change(BoardDone.APPROVED) { teams.approve(it, request, note) }
    }

    fun decline(request: TeamRequest, note: String) {
        change(BoardDone.DECLINED) { teams.decline(it, request, note) }
    }

    fun decideProfile(request: TeamProfileRequest, approve: Boolean, note: String) {
        // The notice kind follows the approve flag.
        change(if (approve) BoardDone.PROFILE_APPROVED else BoardDone.PROFILE_DECLINED) {
            teams.decideProfile(it, request, approve, note)
        }
    }

    fun setPublicPages(publicPages: Boolean) { change(BoardDone.SAVED) { teams.setPublicPages(it, publicPages) } }

    fun setMemberEdits(day: LocalDate?, time: String) { change(BoardDone.SAVED) { teams.setMemberEdits(it, day, time) } }

    fun setProgress(weekday: Int?, autoRelease: Boolean) {
        change(BoardDone.SAVED) { teams.setProgressSettings(it, weekday, autoRelease) }
    }

    /**
     * Deletes the whole set and calls [onDeleted] on success so the screen can navigate back. Guarded by [busy]
     * like every other change.
     */
    fun delete(onDeleted: () -> Unit) {
        // With no loaded board there is nothing to delete, so the call does nothing.
        val board = state.value.data ?: return
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            // Like runCatching, but lets cancellation through.
            val result = try {
                teams.delete(board)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Success posts no notice, because onDeleted hands control to the screen. Unlike
            // change, a failure here starts no refresh.
            result
                .onSuccess { onDeleted() }
                .onFailure { _notice.value = BoardNotice(error = ErrorMapper.map(it)) }
            // Cleared only after onDeleted has run, so the lock holds until navigation has been
            // triggered.
            _busy.value = false
        }
    }

    /** Runs one board change under the busy lock and reports its outcome as a notice. */
    private fun change(done: BoardDone, block: suspend (TeamBoard) -> TeamBoard) {
        // Every change is ignored until the board has data.
        val board = state.value.data ?: return
        // A change requested while another is in flight is dropped, not queued. The flag is
        // cleared only once the launched change has finished.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            // Like runCatching, but lets cancellation through.
            val result = try {
                // The block works on the board snapshot read when the change was requested, not on
                // whatever the state holds when it runs.
                Result.success(block(board))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Any successful change clears the selection, settings changes included, and posts a
            // done notice of the given kind.
            result
                .onSuccess { _selected.value = null; _notice.value = BoardNotice(done = done) }
                .onFailure {
                    _notice.value = BoardNotice(error = ErrorMapper.map(it))
                    // A network error keeps the cached board on screen; any other error means the local board may
                    // have drifted from the server, so refresh to settle it.
                    if (!ErrorMapper.isNetwork(it)) refresh()
                }
            _busy.value = false
        }
    }

    /** Consumes the current notice once it has been shown. */
    fun noticeShown() { _notice.value = null }
}
