/*
 * Keeps the admin feedback screen's state in one StateFlow: the optional status filter, a paged
 * list, and separate errors for status changes and for switching to view as another user.
 * Construction and any filter change reload from page 0, and loadMore appends the next page.
 * Status toggles change the loaded rows only after the server accepts them.
 */
package edu.branevia.gicitc.app.feature.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.FeedbackItem
import edu.branevia.gicitc.app.data.api.FeedbackStatus
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.auth.SessionManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminFeedbackViewModel(
    private val api: GicitcApi,
    private val session: SessionManager,
) : ViewModel() {
    private val _state = MutableStateFlow(AdminFeedbackState())
    val state: StateFlow<AdminFeedbackState> = _state.asStateFlow()
    /**
     * Only reload cancels this job, so a slow response for an old filter cannot overwrite the new
     * list; loadMore replaces the reference without cancelling.
     */
    private var loadJob: Job? = null

    init { reload() }

    fun setStatus(status: FeedbackStatus?) {
        _state.update { it.copy(status = status) }
        reload()
    }

    fun reload() {
        loadJob?.cancel()
        // A fresh PagedList clears the old rows and sets loading, so loadMore stays blocked until
        // page 0 arrives.
        _state.update { it.copy(list = PagedList(loading = true)) }
        loadJob = viewModelScope.launch { load(page = 0) }
    }

    fun loadMore() {
        val l = _state.value.list
        // Skips the call while a request is running or after the last page, which stops duplicate
        // or out-of-range page requests.
        if (l.loading || !l.hasMore) return
        _state.update { it.copy(list = it.list.copy(loading = true, error = null)) }
        loadJob = viewModelScope.launch { load(page = l.nextPage) }
    }

    private suspend fun load(page: Int) {
        // The filter is read when the request starts, so a reload after setStatus uses the new
        // value.
        runSuspendCatching { api.adminFeedback(_state.value.status, page) }
            .onSuccess { p ->
                _state.update {
                    it.copy(
                        list = PagedList(
                            items = if (page == 0) p.content else it.list.items + p.content,
                            nextPage = page + 1,
                            hasMore = !p.isLast,
                            loading = false,
                        ),
                    )
                }
            }
            .onFailure { e ->
                _state.update { it.copy(list = it.list.copy(loading = false, error = ErrorMapper.map(e))) }
            }
    }

    /** Toggle NEW <-> DONE. Against the unfiltered list the row updates in place; under a status
     *  filter it leaves the view, so it's removed instead. */
    fun toggleDone(item: FeedbackItem) {
        val next = if (item.status == FeedbackStatus.NEW) FeedbackStatus.DONE else FeedbackStatus.NEW
        // Clears the previous failure before the new attempt.
        _state.update { it.copy(actionError = null) }
        viewModelScope.launch {
            runSuspendCatching { api.setFeedbackStatus(item.id, next); Unit }
                .onSuccess {
                    _state.update { s ->
                        val filtered = s.status != null && s.status != next
                        // This runs only after the call succeeds, so a failed toggle leaves the
                        // row as it was.
                        val updated = if (filtered) s.list.items.filterNot { it.id == item.id }
                        else s.list.items.map { if (it.id == item.id) it.copy(status = next) else it }
                        s.copy(list = s.list.copy(items = updated))
                    }
                }
                .onFailure { e -> _state.update { it.copy(actionError = ErrorMapper.map(e)) } }
        }
    }

    fun viewAsSender(item: FeedbackItem) {
        _state.update { it.copy(switchError = null) }
        viewModelScope.launch {
            // A successful switch changes nothing in this state; only a failure is recorded.
            runSuspendCatching { session.viewAs(item.userId); Unit }
                .onFailure { e -> _state.update { s -> s.copy(switchError = ErrorMapper.map(e)) } }
        }
    }
}
