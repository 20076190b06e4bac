package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionTotals
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

/**
 * Session roll call totals. Shows the repository's cached copy and refreshes once when created,
 * using the shared [CachedScreenViewModel] lifecycle.
 */
class SessionTotalsViewModel(
    private val teaching: TeachingRepository,
) : CachedScreenViewModel() {

    /**
     * Declared above init so it is assigned before the first refresh starts.
     */
    val state: StateFlow<Loadable<SessionTotals>> = asLoadable(teaching.sessionTotals())

    init {
        // Runs once per instance; later reloads go through refresh.
        refresh()
    }

    /** Re-pull the session totals. */
    fun refresh() {
        launchRefresh { teaching.refreshSessionTotals() }
    }
}
