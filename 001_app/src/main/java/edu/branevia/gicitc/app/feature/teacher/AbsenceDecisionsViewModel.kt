/*
 * Exposes the absence requests awaiting a decision under the current filter, and lets the screen
 * approve or reject them. Changing the filter switches the list to that filter's repository flow
 * and starts a reload. Each reload refreshes the list and the pending count in parallel. A
 * decision marks its request id busy until the call ends, then posts a notice that the screen
 * clears with noticeShown.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.runAllInParallel
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.AbsenceRequest
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.DecisionFilter
import edu.branevia.gicitc.app.feature.attendance.AbsenceDone
import edu.branevia.gicitc.app.feature.attendance.AbsenceNotice
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Absence requests awaiting a decision, with approve and reject actions.
class AbsenceDecisionsViewModel(
    private val absences: AbsenceRepository,
    session: SessionManager,
) : CachedScreenViewModel() {

    /**
     * Read once at construction, so later role changes in the session are not seen.
     */
    val isAdmin: Boolean = session.currentUser?.role == Role.ADMIN

    private val _filter = MutableStateFlow(DecisionFilter())
    val filter: StateFlow<DecisionFilter> = _filter.asStateFlow()

    /**
     * flatMapLatest drops the previous filter's flow as soon as the filter changes.
     */
    val state: StateFlow<Loadable<List<AbsenceRequest>>> =
        _filter.flatMapLatest { f -> absences.toDecide(f) }.asLoadable()

    private val _busy = MutableStateFlow<Set<Long>>(emptySet())
    val busy = _busy.asStateFlow()

    private val _notice = MutableStateFlow<AbsenceNotice?>(null)
    val notice = _notice.asStateFlow()

    init {
        refresh()
    }

    fun refresh() = load(replaceOnSuccess = false)

    fun setFilter(filter: DecisionFilter) {
        // An equal filter returns early, so no duplicate reload starts.
        if (filter == _filter.value) return
        _filter.value = filter
        load(replaceOnSuccess = true)
    }


    private fun load(replaceOnSuccess: Boolean) = launchRefresh(restart = replaceOnSuccess) {
        // The filter is captured at launch, so the refresh targets that filter even if it changes
        // meanwhile.
        val f = _filter.value
        runAllInParallel(
            { absences.refreshToDecide(f) },
            // Failures of the pending count are ignored.
            { runSuspendCatching { absences.refreshPendingCount() } },
        )
    }

    fun approve(request: AbsenceRequest) = decide(request, AbsenceDone.APPROVED) { absences.approve(request) }
    fun reject(request: AbsenceRequest, reason: String) {
        // An empty or whitespace-only reason does nothing.
        if (reason.isBlank()) return
        decide(request, AbsenceDone.REJECTED) { absences.reject(request, reason) }
    }

    private fun decide(
        r: AbsenceRequest,
        done: AbsenceDone,
        block: suspend () -> Unit,
    ) {
        // A repeated tap on a request already in flight is ignored.
        if (r.id in _busy.value) return
        _busy.update { it + r.id }
        viewModelScope.launch {
            runSuspendCatching { block() }
                .onSuccess { _notice.value = AbsenceNotice(done) }
                .onFailure {
                    _notice.value = AbsenceNotice(error = ErrorMapper.mapAbsence(it))
                    // Only non-network failures trigger a reload; network errors leave the list
                    // unchanged.
                    if (!ErrorMapper.isNetwork(it)) refresh()
                }
            // Runs after either outcome, which re-enables actions for that request.
            _busy.update { it - r.id }
        }
    }

    fun noticeShown() {
        _notice.value = null
    }
}
