package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.data.api.MyResults
import edu.branevia.gicitc.app.data.api.UnmarkedLabs
import edu.branevia.gicitc.app.data.cache.Cached

/** Folds the "me" overview feeds (results / pending count / unmarked labs) into a triple. */
internal class OverviewCombiner {
    /**
     * Missing feeds become zero counts, so only the results entry can stay null.
     */
    operator fun invoke(
        mine: Cached<MyResults>?,
        pending: Int?,
        labs: Cached<UnmarkedLabs>?,
    ): Triple<MyResults?, Int, Int> = Triple(
        mine?.data,
        pending ?: 0,
        labs?.data?.totalWaiting ?: 0,
    )
}
