package edu.branevia.gicitc.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.repo.ContentRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Searches content.
 *
 * Searching is gated to [MIN_QUERY]+ characters; shorter input simply clears
 * the results without issuing a request. Changing the keyword or type
 * re-runs the query from the first page.
 */
class SearchViewModel(
    private val content: ContentRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    private var page = 0

    /** The request in flight; a new search cancels it, so an older query cannot answer last. */
    private var request: Job? = null

    fun search(query: String, type: String?) {
        // Only the trimmed length is checked, but the query is stored and sent untrimmed. For
        // example, " a " trims to length 1, so results are cleared without a request.
        if (query.trim().length < MIN_QUERY) {
            request?.cancel()
            _state.update { it.copy(query = query, type = type, hits = emptyList(), searched = false, loading = false) }
            return
        }
        // Reset before load(), which reads page when building the request.
        page = 0
        _state.update { it.copy(query = query, type = type, loading = true, error = null) }
        load(append = false)
    }

    fun loadMore() {
        // Skipped while a request is in flight, so repeated calls don't advance page past an
        // unanswered one.
        if (_state.value.loading) return
        page++
        _state.update { it.copy(loading = true) }
        load(append = true)
    }

    private fun load(append: Boolean) {
        // Query and type are captured now, so later edits to state don't change this request.
        val current = _state.value
        request?.cancel()
        request = viewModelScope.launch {
            // Cancellation is rethrown; other exceptions become a failed result.
            val result = try {
                Result.success(content.search(current.query, current.type, page))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { p ->
                    _state.update {
                        // A later page is appended to existing hits; the first page replaces them.
                        it.copy(
                            hits = if (append) it.hits + p.content else p.content,
                            searched = true,
                            loading = false,
                            hasMore = !p.isLast,
                        )
                    }
                }
                .onFailure { e ->
                    // A failed later page is asked for again by the next load-more.
                    if (append) page--
                    _state.update { it.copy(loading = false, error = ErrorMapper.map(e)) }
                }
        }
    }

    companion object {
        const val MIN_QUERY = 2

        /** Type filters accepted by [search]. */
        val TYPES = listOf("course", "event", "resource", "announcement", "page", "material")
    }
}
