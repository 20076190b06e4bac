/*
 * Draws one row of the teacher's session list from the session at the given index and a snapshot
 * of the shared sessions state. The busy flag and the set of noted sessions come from that state,
 * and whether the session can still be started is worked out from its state and the past-day flag.
 * Every click target is built once per session and kept across recompositions, so the card
 * receives stable lambdas. The two mutable holders for time change and notes are passed through to
 * their actions.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.repo.ClassKeys

/**
 * Renders one session row for the lazy list: remembers the per-session action lambdas, then draws a
 * [SessionCard] for the session at the given index.
 */
class SessionItemContent(
    private val items: List<SessionDto>,
    private val isToday: Boolean,
    private val pastDay: Boolean,
    private val viewModel: TeacherSessionsViewModel,
    private val onQr: (Long) -> Unit,
    private val onLive: (Long) -> Unit,
    private val onSummary: (Long) -> Unit,
    private val onRollCall: (Long) -> Unit,
    private val onAbsenceRequests: () -> Unit,
    private val state: State<SessionsState>,
    private val changingTime: MutableState<SessionDto?>,
    private val notesOf: MutableState<SessionDto?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must lie within items, or items[index] throws.
     */
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val session = items[index]
        // Reading state.value during composition makes this row recompose whenever the sessions
        // state changes.
        val ui = state.value
        val isBusy = ui.busy
        // A session counts as noted when its ClassKeys.of key is in the state's noted set.
        val noted = ClassKeys.of(session) in ui.noted
        // Only scheduled sessions on today or a later day can still be started.
        val started = session.state == SessionState.SCHEDULED && !pastDay

        // Goes through viewModel.open with onQr as the follow-up, and is rebuilt when the view
        // model, the session or onQr changes.
        val openQr = remember(viewModel, session, onQr) { OpenQrAction({ id -> viewModel.open(id, onQr) }, session) }
        // Calls onQr directly, without going through the view model.
        val openQrShow = remember(onQr, session) { OpenQrAction(onQr, session) }
        val openLive = remember(onLive, session) { OpenLiveAction(onLive, session) }
        val openSummary = remember(onSummary, session) { OpenSummaryAction(onSummary, session) }
        val openRollCall = remember(onRollCall, session) { OpenRollCallAction(onRollCall, session) }
        // Keyed on the view model and the session only, so a new changingTime holder alone does
        // not rebuild the action.
        val onChangeTime = remember(viewModel, session) {
            ChangeTimeAction(viewModel, session, changingTime)
        }
        val onNotes = remember(session) { NotesAction(session, notesOf) }

        SessionCard(
            session = session,
            isToday = isToday,
            isBusy = isBusy,
            started = started,
            hasNotes = noted,
            onOpenQr = openQr,
            onShowQr = openQrShow,
            onLive = openLive,
            onSummary = openSummary,
            onRollCall = openRollCall,
            onAbsenceRequests = onAbsenceRequests,
            onChangeTime = onChangeTime,
            onNotes = onNotes,
        )
    }
}
