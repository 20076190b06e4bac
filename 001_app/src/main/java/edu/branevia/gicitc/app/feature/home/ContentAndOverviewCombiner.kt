/*
 * Copies the incoming home state with the overview triple, this week's extra classes and the
 * cached exams; other fields keep their values.
 */
package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.data.api.Exam
import edu.branevia.gicitc.app.data.api.GroupWeek
import edu.branevia.gicitc.app.data.api.MyResults
import edu.branevia.gicitc.app.data.cache.Cached

/** Layers the overview, this week's extra classes and the exams onto the home state. */
internal class ContentAndOverviewCombiner {
    operator fun invoke(
        state: HomeState,
        triple: Triple<MyResults?, Int, Int>,
        week: GroupWeek?,
        exams: Cached<List<Exam>>?,
    ): HomeState {
        val mine = triple.first
        val pending = triple.second
        val labs = triple.third
        // Extras are kept only when the week starts on this Monday, so a stale or missing week
        // gives null. A missing exam cache gives an empty list.
        val extras = week
            ?.takeIf { it.weekStart == thisMonday() }
            ?.let { extraClassesOf(it) }
        return state.copy(
            results = mine,
            pendingRequests = pending,
            labsWaiting = labs,
            weekExtras = extras,
            exams = exams?.data.orEmpty(),
        )
    }
}
