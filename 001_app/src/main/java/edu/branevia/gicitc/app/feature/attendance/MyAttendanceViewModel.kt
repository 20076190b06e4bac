/*
 * Presents the user's attendance summaries as a Loadable list taken from the repository's
 * summaries flow, and starts a reload when the view model is created.
 */
package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.AttendanceSummary
import edu.branevia.gicitc.app.data.repo.AttendanceRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

class MyAttendanceViewModel(
    private val attendance: AttendanceRepository,
) : CachedScreenViewModel() {

    val state: StateFlow<Loadable<List<AttendanceSummary>>> =
        attendance.summaries().asLoadable()

    init {
        refresh()
    }

    /**
     * Also available for manual reloads, such as a pull-to-refresh.
     */
    fun refresh() {
        launchRefresh { attendance.refreshSummaries() }
    }
}
