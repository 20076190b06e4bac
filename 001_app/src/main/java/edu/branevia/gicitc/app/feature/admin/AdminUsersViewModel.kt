/*
 * Drives a paged admin list of users: a query or role change restarts loading from page 0, and
 * loadMore appends the next page. One StateFlow carries the list, the View As confirmation target
 * and the switching status. loadJob tracks one list load at a time, so each reload cancels the
 * running one. View As takes two steps: askViewAs stores the user, then viewAs passes that user's
 * id to the session.
 */
package edu.branevia.gicitc.app.feature.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.AdminUser
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.auth.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** User admin list with search, role filter and View As. */
class AdminUsersViewModel(
    private val api: GicitcApi,
    private val session: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminUsersState())
    val state: StateFlow<AdminUsersState> = _state.asStateFlow()
    /**
     * Holds the current list load, whether reload or loadMore started it, so the next reload can
     * cancel it.
     */
    private var loadJob: Job? = null

    init {
        reload()
    }

    fun setQuery(text: String) {
        _state.update { it.copy(query = text) }
        // Each keystroke cancels the pending load, so a request starts only after a 300 ms pause.
        reload(debounce = true)
    }

    fun setRole(role: Role?) {
        _state.update { it.copy(role = role) }
        reload()
    }

    fun reload(debounce: Boolean = false) {
        loadJob?.cancel()
        // Resetting the list here shows loading at once, even during the debounce delay.
        _state.update { it.copy(list = PagedList(loading = true)) }
        loadJob =
            viewModelScope.launch {
                if (debounce) delay(300)
                load(0)
            }
    }

    fun loadMore() {
        val list = _state.value.list
        // Skips while any load runs, so pages are never requested twice or out of order.
        if (list.loading || !list.hasMore) return
        _state.update { it.copy(list = it.list.copy(loading = true, error = null)) }
        loadJob = viewModelScope.launch { load(list.nextPage) }
    }

    private suspend fun load(page: Int) {
        // Query and role are read once, so a load uses the filters in effect when it starts.
        val s = _state.value
        // Cancellation is rethrown so a replaced load job stops without reporting an error.
        val result =
            try {
                Result.success(api.adminUsers(q = s.query.trim(), role = s.role, page = page))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        result
            .onSuccess { paged ->
                _state.update {
                    // Page 0 replaces the items and later pages append; after page 2 loads,
                    // nextPage becomes 3.
                    val all = if (page == 0) paged.content else it.list.items + paged.content
                    it.copy(list = PagedList(all, page + 1, loading = false, hasMore = !paged.isLast))
                }
            }
            .onFailure { e ->
                _state.update { it.copy(list = it.list.copy(loading = false, error = ErrorMapper.map(e))) }
            }
    }

    fun askViewAs(user: AdminUser) = _state.update { it.copy(confirm = user) }
    fun dismiss() = _state.update { it.copy(confirm = null) }

    fun viewAs() {
        // Does nothing unless askViewAs has set a user.
        val user = _state.value.confirm ?: return
        _state.update { it.copy(switching = true, switchError = null) }
        viewModelScope.launch {
            val result =
                try {
                    Result.success(session.viewAs(user.id))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            // Failure clears switching but keeps confirm set, so the same user can be confirmed again.
            result
                .onFailure { e -> _state.update { it.copy(switching = false, switchError = ErrorMapper.map(e)) } }
        }
    }
}
