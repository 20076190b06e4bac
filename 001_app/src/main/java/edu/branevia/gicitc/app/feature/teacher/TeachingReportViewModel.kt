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
 * Laporan mengajar per periode, untuk dosen sendiri atau (admin) seorang dosen lain. Tanpa pilihan dosen,
 * yang ditampilkan adalah laporan sendiri (dosen login).
 */
class TeachingReportViewModel(
    teacherId: Long,
    private val teaching: TeachingRepository,
    session: SessionManager,
    private val clock: Clock,
) : CachedScreenViewModel() {

    /** Id pengguna login — memilih diri sendiri berarti kembali ke laporan sendiri. */
    private val myId: Long? = session.currentUser?.id

    /** Admin boleh memilih dosen; dosen melihat laporannya sendiri. */
    val isAdmin: Boolean = session.currentUser?.role == Role.ADMIN

    /** Id dosen dari laporan sendiri yang sudah dimuat; cadangan bila [myId] tidak ada. */
    private var ownId: Long? = null

    /**
     * Dosen yang laporannya ditampilkan. `null` = laporan sendiri; [choose] mengisinya hanya bila memilih orang
     * lain.
     */
    private val _teacherId = MutableStateFlow(
        teacherId.takeIf { it > 0L && (myId == null || it != myId) },
    )
    val teacherId: StateFlow<Long?> = _teacherId.asStateFlow()

    /** Periode laporan yang dibuka plus tanggal acuannya, dimulai minggu berjalan. */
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
                            // Laporan sendiri mengungkap id dosen → ingat untuk pemilih admin.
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

    /** Tanggal hari ini di zona aplikasi (untuk navigasi periode). */
    val today: LocalDate
        get() = clock.now().toLocalDateTime(DateFormats.zone).date

    fun refresh() {
        launchRefresh { teaching.refreshTeachingReport(_period.value, _teacherId.value) }
    }

    /** Tampilkan periode [period]; ambil ulang. */
    fun show(period: ReportPeriodSpec) {
        // Reopening the same period does not trigger a refetch.
        if (period == _period.value) return
        _period.value = period
        launchRefresh(restart = true) { teaching.refreshTeachingReport(period, _teacherId.value) }
    }

    /** Pilih dosen [id] (id sendiri berarti laporan sendiri), lalu segarkan. */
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
