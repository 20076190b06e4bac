package edu.branevia.gicitc.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.cache.Cached

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

abstract class CachedScreenViewModel : ViewModel() {

    private val _refreshing = MutableStateFlow(false)
    protected val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    private val _error = MutableStateFlow<UiError?>(null)
    protected val error: StateFlow<UiError?> = _error.asStateFlow()

    private var refreshJob: Job? = null

    /**
     * Launch a refresh job that sets `refreshing = true`, clears the error, and captures any
     * thrown exception as a [UiError] into `error`. "Skip/restart with discard" concurrency —
     * a second call while one is in flight is ignored; setting `restart = true` cancels and
     * replaces the in-flight job. [clearError] is the same switch under the name callers use when a
     * new selection makes the in-flight run (and its error) stale.
     *
     * [CancellationException] is rethrown (coroutine convention) and is deliberately NOT mapped.
     */
    protected fun launchRefresh(restart: Boolean = false, clearError: Boolean = false, block: suspend () -> Unit) {
        // A finished job is not in flight, so only an active one blocks a new call or gets
        // cancelled.
        val existing = refreshJob?.takeIf { it.isActive }
        if (existing != null && !restart && !clearError) return
        refreshJob = viewModelScope.launch {
            // The old job is cancelled and joined inside the new coroutine before any state is
            // touched, so it has fully stopped when the new one starts.
            existing?.cancelAndJoin()
            _refreshing.value = true
            _error.value = null
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = ErrorMapper.map(e)
            }
            // This is reached after success or a mapped failure. A cancelled job rethrows first
            // and leaves the flag as it was.
            _refreshing.value = false
        }
    }

    /**
     * Passing null clears the error. A later launchRefresh also clears it when it starts.
     */
    protected fun showError(error: UiError?) {
        _error.value = error
    }

    /**
     * Map a [Cached] flow to a [Loadable] stateflow backed by the refresh/error flows. Repositories
     * emit null (nothing cached) or a null value inside [Cached]; both show as no data.
     */
    @JvmName("asLoadableOf")
    protected fun <T : Any> Flow<Cached<T?>?>.asLoadable(): StateFlow<Loadable<T>> = asLoadable(this)

    /** Same as [asLoadable] on the flow, in the call form most ViewModels use. */
    protected fun <T : Any> asLoadable(flow: Flow<Cached<T?>?>): StateFlow<Loadable<T>> =
        combine(flow, refreshing, error) { cached, isRefreshing, uiError ->
            // An empty cached collection without updatedAt has never been loaded, so no data is exposed for it.
            val coldCache = cached != null && cached.updatedAt == null && (cached.data as? Collection<*>)?.isEmpty() == true
            // For example, emptyList() with updatedAt set still shows as empty data. Data that is
            // not a collection is never hidden.
            Loadable(
                data = if (coldCache) null else cached?.data,
                updatedAt = cached?.updatedAt,
                refreshing = isRefreshing,
                error = uiError,
            )
        }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                Loadable(refreshing = true),
            )
}
