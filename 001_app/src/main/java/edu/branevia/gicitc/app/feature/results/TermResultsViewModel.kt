/*
 * Backs screens that show results for one selected term, keeping the selected term id and the
 * repository's term list. The id is null for the current term, so choosing the current term and
 * the default share one value. A new selection restarts loading and refresh() reloads without
 * restarting. Both refresh the subclass's term data in parallel with the term list.
 */
package edu.branevia.gicitc.app.feature.results

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.runAllInParallel
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ResultTerm
import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

abstract class TermResultsViewModel(
    protected val repository: ResultsRepository,
) : CachedScreenViewModel() {

    /** null = the term marked as current. */
    protected val termId = MutableStateFlow<Long?>(null)
    val selectedTermId: StateFlow<Long?> = termId.asStateFlow()

    /**
     * A null repository value becomes an empty list, and the upstream stops five seconds after the
     * last subscriber leaves.
     */
    val terms: StateFlow<List<ResultTerm>> = repository.terms()
        .map { it?.data ?: emptyList() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun refresh() = load(restart = false)

    fun selectTerm(term: ResultTerm) {
        // Selecting the current term while termId is already null returns early below, with no
        // reload.
        val sent = if (term.current) null else term.termId
        if (sent == termId.value) return
        termId.value = sent
        load(restart = true)
    }

    /** Refreshes this screen's data for [termId]. Runs inside [launchRefresh]. */
    protected abstract suspend fun refreshTerm(termId: Long?)

    private fun load(restart: Boolean) {
        launchRefresh(restart = restart) {
            // The id is read once, so a selection made during this refresh does not change what
            // refreshTerm receives.
            val id = termId.value
            runAllInParallel(
                { refreshTerm(id) },
                // Failures while refreshing the term list are ignored.
                { runSuspendCatching { repository.refreshTerms() } },
            )
        }
    }
}
