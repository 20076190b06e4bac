/*
 * Keeps the selected report period in a state flow and maps it, through flatMapLatest, onto the
 * repository's teaching-teachers stream, so choosing a new period drops the old stream and the
 * screen state follows the newest one. Refreshes fetch data for the current period, starting with
 * this week's period at construction.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.ReportPeriodSpec
import edu.branevia.gicitc.app.data.api.TeachingTeachers
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toLocalDateTime

/** Teachers' teaching for the selected report period. */
class TeachingTeachersViewModel(
    private val teaching: TeachingRepository,
    private val clock: Clock,
) : CachedScreenViewModel() {

    /**
     * today is a getter over clock, not a stored field, so it can be read here although it is
     * declared below.
     */
    private val _period = MutableStateFlow(ReportPeriodSpec.week(today))
    val period: StateFlow<ReportPeriodSpec> = _period.asStateFlow()

    val state: StateFlow<Loadable<TeachingTeachers>> =
        asLoadable(_period.flatMapLatest { teaching.teachingTeachers(it) })

    init { refresh() }

    val today: LocalDate get() = clock.now().toLocalDateTime(DateFormats.zone).date

    fun refresh() { launchRefresh { teaching.refreshTeachingTeachers(_period.value) } }

    fun show(period: ReportPeriodSpec) {
        // Picking the period already shown returns early, so no reload starts.
        if (period == _period.value) return
        _period.value = period
        launchRefresh(true) { teaching.refreshTeachingTeachers(period) }
    }
}
