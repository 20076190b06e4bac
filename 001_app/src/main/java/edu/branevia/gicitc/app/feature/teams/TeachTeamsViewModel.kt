/*
 * Turns the cached course list into a loadable list of the teaching classes only, and starts a
 * refresh as soon as it is built.
 */
package edu.branevia.gicitc.app.feature.teams

import edu.branevia.gicitc.app.data.api.MyCourse
import edu.branevia.gicitc.app.data.cache.Cached
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.teachingClasses
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/**
 * State holder for the teacher Teams hub: the instructor's teaching classes, cache-served and
 * refreshed on demand.
 */
class TeachTeamsViewModel(
    private val courses: CourseRepository,
) : CachedScreenViewModel() {

    /**
     * Only the course list is filtered; the original updatedAt is kept, so freshness reflects the
     * whole cache entry.
     */
    val state: StateFlow<Loadable<List<MyCourse>>> =
        asLoadable(courses.myCourses().map { cached -> Cached(cached.data.teachingClasses(), cached.updatedAt) })

    init {
        // Runs after state is assigned, because initializers and init blocks run in declaration
        // order.
        refresh()
    }

    fun refresh() {
        launchRefresh { courses.refreshMyCourses() }
    }
}
