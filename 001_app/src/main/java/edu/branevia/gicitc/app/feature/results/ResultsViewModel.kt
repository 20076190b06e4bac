/*
 * Publishes results for the current termId as a Loadable StateFlow and calls the inherited
 * refresh() once on creation.
 */
package edu.branevia.gicitc.app.feature.results

import edu.branevia.gicitc.app.data.api.MyResults
import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest

class ResultsViewModel(repository: ResultsRepository) : TermResultsViewModel(repository) {

    /**
     * flatMapLatest cancels the previous term's results flow whenever termId changes.
     */
    val state: StateFlow<Loadable<MyResults>> = asLoadable(
        termId.flatMapLatest { repository.results(it) },
    )

    init {
        refresh()
    }

    override suspend fun refreshTerm(termId: Long?) {
        repository.refresh(termId)
    }
}
