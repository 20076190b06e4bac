package edu.branevia.gicitc.app.feature.teacher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.LiveRecord
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.repo.TeacherRepository

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Live-board polling interval. */
private val POLL_INTERVAL = 5.seconds

/**
 * The running session board: live counts + the roster and the extend/close/mark actions.
 * Polls the live board every [POLL_INTERVAL]; an action sets `busy`, runs, then triggers an
 * immediate refetch so the board re-syncs from the live data rather than merging a response.
 */
open class LiveSessionViewModel(
    protected val sessionId: Long,
    protected val teacher: TeacherRepository,
) : ViewModel() {
    private val actions = MutableStateFlow(LiveState())
    /**
     * One buffered slot with DROP_OLDEST means tryEmit never suspends or fails, and several
     * requests made before the collector runs collapse into one refetch.
     */
    private val refreshRequests = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Board data and action flags both live in actions; fetch only updates actions, and the
     * collector below is what forwards them to state.
     */
    val state: StateFlow<LiveState> = channelFlow {
        launch { actions.collect { send(it) } } // forward action state (busy/error/closed)
        launch { refreshRequests.collect { fetch() } } // on-demand refetch (e.g. after an action)
        // This loop ends only by cancellation, which WhileSubscribed(5_000) triggers five seconds
        // after the last subscriber leaves.
        while (true) { // poll the live board
            fetch()
            delay(POLL_INTERVAL)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LiveState())

    /** Requests an immediate refetch (e.g. after an action). */
    fun refreshNow() {
        refreshRequests.tryEmit(Unit)
    }

    fun extend(minutes: Int) = act { teacher.extend(sessionId, minutes) }

    fun close() = act {
        teacher.close(sessionId)
        actions.update { it.copy(closed = true) }
    }

    fun mark(record: LiveRecord, status: AttendanceStatus, reason: String) =
        act { teacher.mark(sessionId, record.userId, status, reason) }

    private suspend fun fetch() {
        try {
            val live = teacher.live(sessionId)
            // A successful fetch clears any earlier error, including one set by an action.
            actions.update { it.copy(live = live, error = null, closed = live.session.state == SessionState.CLOSED) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            actions.update { it.copy(error = ErrorMapper.map(e)) }
        }
    }

    /** Runs an action guarded by `busy`, then triggers an immediate refetch (see class doc). */
    private fun act(block: suspend () -> Unit) {
        // While an action runs, a new one is dropped rather than queued.
        if (actions.value.busy) return
        actions.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actions.update { it.copy(error = ErrorMapper.map(e)) }
            }
            // Reached after both success and a mapped failure, so busy is always released.
            actions.update { it.copy(busy = false) }
            refreshNow() // re-sync the board from the live data
        }
    }
}
