package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.ReportPeriodSpec
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.TeachingReport
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toLocalDateTime

/**
 * The teaching report for a period, for the teacher's own classes or (for an admin) another
 * teacher's. With no teacher chosen, the signed-in teacher's own report is shown.
 */
class TeachingReportViewModel(
    teacherId: Long,
    private val teaching: TeachingRepository,
    session: SessionManager,
    private val clock: Clock,
) : CachedScreenViewModel() {

    /** The signed-in user's id: choosing oneself goes back to the own report. */
    private val myId: Long? = session.currentUser?.id

    /** An admin may choose a teacher; a teacher sees their own report. */
    val isAdmin: Boolean = session.currentUser?.role == Role.ADMIN

    /** The teacher id from the own report once loaded; the fallback when [myId] is missing. */
    private var ownId: Long? = null

    /**
     * The teacher whose report is shown. `null` is the own report; [choose] sets it only when
     * someone else is chosen.
     */
    private val _teacherId = MutableStateFlow(
        teacherId.takeIf { it > 0L && (myId == null || it != myId) },
    )
    val teacherId: StateFlow<Long?> = _teacherId.asStateFlow()

    /** The open report period with its reference date, starting with the current week. */
    private val _period = MutableStateFlow(ReportPeriodSpec.week(today))
    val period: StateFlow<ReportPeriodSpec> = _period.asStateFlow()

    /**
     * transformLatest drops the previous report stream whenever the period or teacher changes, so
     * a slow older stream cannot emit after a newer selection.
     */
    val state: StateFlow<Loadable<TeachingReport>> =
        combine(_period, _teacherId) { p, teacher -> p to teacher }
            .transformLatest { (p, teacher) ->
                emitAll(
                    teaching.teachingReport(p, teacher)
                        .onEach { data ->
                            // The own report reveals the teacher's id; keep it for the admin's picker.
                            if (teacher == null && data != null) ownId = data.data.teacherId
                        },
                )
            }
            .asLoadable()

    /**
     * Runs after state is built, so the first fetch uses the current week and the initial teacher.
     */
    init {
        refresh()
    }

    /** Today's date in the app's zone (for moving between periods). */
    val today: LocalDate
        get() = clock.now().toLocalDateTime(DateFormats.zone).date

    fun refresh() {
        launchRefresh { teaching.refreshTeachingReport(_period.value, _teacherId.value) }
    }

    /** Shows [period] and fetches it again. */
    fun show(period: ReportPeriodSpec) {
        // Reopening the same period does not trigger a refetch.
        if (period == _period.value) return
        _period.value = period
        launchRefresh(restart = true) { teaching.refreshTeachingReport(period, _teacherId.value) }
    }

    /** Chooses teacher [id] (one's own id means the own report), then refreshes. */
    fun choose(id: Long) {
        // Falls back to the teacher id taken from a loaded own report; if neither id is known,
        // every id counts as another teacher.
        val own = myId ?: ownId
        // Choosing one's own id maps to null, so the own report is shown and does not become a
        // separate selection.
        val next = id.takeIf { own == null || it != own }
        // Reselecting the current teacher, including null for null, skips a redundant refresh.
        if (next == _teacherId.value) return
        _teacherId.value = next
        launchRefresh(restart = true) { teaching.refreshTeachingReport(_period.value, next) }
    }
}
