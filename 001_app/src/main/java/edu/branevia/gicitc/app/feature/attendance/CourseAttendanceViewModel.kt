/*
 * Shows one course's attendance detail: the repository's detail stream for offeringId is wrapped
 * by asLoadable into state, while refresh asks the repository to reload that detail through
 * launchRefresh.
 */
package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.AttendanceDetail
import edu.branevia.gicitc.app.data.repo.AttendanceRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable

import kotlinx.coroutines.flow.StateFlow

/** One course's attendance detail. */
class CourseAttendanceViewModel(
    private val offeringId: Long,
    private val attendance: AttendanceRepository,
) : CachedScreenViewModel() {

    val state: StateFlow<Loadable<AttendanceDetail>> =
        asLoadable(attendance.detail(offeringId))

    /**
     * The first refresh starts on creation, after state already exists, because property
     * initializers run before this block.
     */
    init {
        refresh()
    }

    fun refresh() {
        launchRefresh { attendance.refreshDetail(offeringId) }
    }
}
