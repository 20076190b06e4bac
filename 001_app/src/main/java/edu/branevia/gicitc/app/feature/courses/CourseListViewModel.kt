package edu.branevia.gicitc.app.feature.courses

import edu.branevia.gicitc.app.core.runAllInParallel
import edu.branevia.gicitc.app.data.api.CourseCard
import edu.branevia.gicitc.app.data.api.MyCourse
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

/**
 * Two sources, shown as two sections:
 *  - [mine]: the courses of the signed-in student. Only refreshed when
 *    signed in.
 *  - [catalogue]: the course catalogue, refreshed in every case.
 *
 * Both are refreshed once on creation.
 */
class CourseListViewModel(
    private val courses: CourseRepository,
    private val session: SessionManager,
) : CachedScreenViewModel() {
    val mine: StateFlow<Loadable<List<MyCourse>>> = asLoadable(courses.myCourses())
    val catalogue: StateFlow<Loadable<List<CourseCard>>> = asLoadable(courses.catalogue())

    /**
     * Placed after [mine] and [catalogue] so both flows exist before the first refresh.
     */
    init {
        refresh()
    }

    /**
     * Read on every call, so each refresh sees the current session, not the one at creation.
     */
    val signedIn: Boolean get() = session.currentUser != null

    fun refresh() {
        launchRefresh {
            if (signedIn) {
                // Both refreshes are handed to runAllInParallel as separate actions.
                runAllInParallel(
                    { courses.refreshMyCourses() },
                    { courses.refreshCatalogue() },
                )
            } else {
                // Signed out, [mine] is never refreshed and shows only what the repository already
                // holds.
                courses.refreshCatalogue()
            }
        }
    }
}
