/*
 * Presents the signed-in user's absence requests as a Loadable list taken from the repository's
 * request flow, and asks the repository to reload it as soon as the view model is created.
 * Withdrawing a request marks its id in busy while the call runs, then posts a one-shot notice
 * with either the withdrawn result or a mapped error.
 */
package edu.branevia.gicitc.app.feature.attendance

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.AbsenceRequest
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MyAbsenceRequestsViewModel(
    private val absences: AbsenceRepository,
) : CachedScreenViewModel() {

    val state: StateFlow<Loadable<List<AbsenceRequest>>> =
        absences.myRequests().asLoadable()

    /**
     * Ids of requests whose withdraw call is still running, so the UI can show progress or disable
     * those rows.
     */
    private val _busy = MutableStateFlow<Set<Long>>(emptySet())
    val busy: StateFlow<Set<Long>> = _busy.asStateFlow()

    private val _notice = MutableStateFlow<AbsenceNotice?>(null)
    val notice: StateFlow<AbsenceNotice?> = _notice.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        launchRefresh { absences.refreshMyRequests() }
    }

    /** Withdraws the given request; ignored while that request is already busy. */
    fun withdraw(request: AbsenceRequest) {
        // A second withdraw for the same id, such as a double tap, returns here until the first
        // call finishes.
        if (request.id in _busy.value) return
        _busy.update { s -> s + request.id }
        viewModelScope.launch {
            // On failure the list is reloaded so it matches the server again; after a network
            // error it is not, since that reload would likely fail too.
            runSuspendCatching { absences.withdraw(request) }
                .onSuccess { _notice.value = AbsenceNotice(AbsenceDone.WITHDRAWN) }
                .onFailure { e ->
                    _notice.value = AbsenceNotice(error = ErrorMapper.mapAbsence(e))
                    // Reload the list unless the failure was a network error.
                    if (!ErrorMapper.isNetwork(e)) refresh()
                }
            // Runs after either outcome, so the id always leaves busy once the call completes,
            // whether it succeeded or failed.
            _busy.update { s -> s - request.id }
        }
    }

    /**
     * The UI calls this after showing a notice, so the same notice does not appear again.
     */
    fun noticeShown() { _notice.value = null }
}
