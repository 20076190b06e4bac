/*
 * Publishes scores for the current termId as a Loadable StateFlow and calls the inherited
 * refresh() once on creation.
 */
package edu.branevia.gicitc.app.feature.results

import edu.branevia.gicitc.app.data.api.MyScores
import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest

class ScoresViewModel(repository: ResultsRepository) : TermResultsViewModel(repository) {

    val state: StateFlow<Loadable<MyScores>> = asLoadable(
        termId.flatMapLatest { repository.scores(it) },
    )

    init {
        refresh()
    }

    /**
     * Uses refreshScores rather than ResultsViewModel's refresh; a null termId is passed through
     * unchanged.
     */
    override suspend fun refreshTerm(termId: Long?) {
        repository.refreshScores(termId)
    }
}
