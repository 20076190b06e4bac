/*
 * Serves the teacher's session totals, unmarked labs, teaching reports and report-teacher lists
 * through a cache-first pattern. Each read function returns a Flow from CacheStore under a string
 * key, and its paired suspend refresh fetches from GicitcApi and stores the result under the same
 * key. Reads and refreshes must build identical keys, which the companion helpers guarantee for
 * the period-based data.
 */
package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.core.ReportPeriodSpec
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.SessionTotals
import edu.branevia.gicitc.app.data.api.TeachingReport
import edu.branevia.gicitc.app.data.api.TeachingTeachers
import edu.branevia.gicitc.app.data.api.UnmarkedLabs
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import kotlinx.coroutines.flow.Flow

class TeachingRepository(private val api: GicitcApi, private val cache: CacheStore) {

    /** Cached session totals of the signed-in teacher. */
    fun sessionTotals(): Flow<Cached<SessionTotals>?> =
        cache.document(KEY_SESSION_TOTALS, SessionTotals.serializer())

    /**
     * The API call is evaluated before putDocument runs, so a failed fetch throws to the caller
     * and leaves the cached copy unchanged.
     */
    suspend fun refreshSessionTotals() =
        cache.putDocument(KEY_SESSION_TOTALS, SessionTotals.serializer(), api.sessionTotals())

    /** Cached unmarked labs. */
    fun unmarkedLabs(): Flow<Cached<UnmarkedLabs>?> =
        cache.document(KEY_UNMARKED_LABS, UnmarkedLabs.serializer())

    suspend fun refreshUnmarkedLabs() =
        cache.putDocument(KEY_UNMARKED_LABS, UnmarkedLabs.serializer(), api.unmarkedLabs())

    /**
     * Teaching report for [period]; [teacherId] = null is the teacher's own
     * report. Keyed per (teacher, period).
     */
    fun teachingReport(period: ReportPeriodSpec, teacherId: Long? = null): Flow<Cached<TeachingReport>?> =
        cache.document(reportKey(period, teacherId), TeachingReport.serializer())

    /**
     * A null teacherId is forwarded to the API as-is and cached under the "me" slot.
     */
    suspend fun refreshTeachingReport(period: ReportPeriodSpec, teacherId: Long? = null) =
        cache.putDocument(
            reportKey(period, teacherId), TeachingReport.serializer(),
            api.teachingReport(period.queryParameters(), teacherId),
        )

    /** Teachers available for the teaching report in this period, keyed per period. */
    fun teachingTeachers(period: ReportPeriodSpec): Flow<Cached<TeachingTeachers>?> =
        cache.document(teachersKey(period), TeachingTeachers.serializer())

    suspend fun refreshTeachingTeachers(period: ReportPeriodSpec) =
        cache.putDocument(
            teachersKey(period), TeachingTeachers.serializer(),
            api.teachingTeachers(period.queryParameters()),
        )

    companion object {
        const val KEY_SESSION_TOTALS = "teach.session-totals"
        const val KEY_UNMARKED_LABS = "teach.unmarked-labs"

        // Example: a null teacherId with period.key "q1" gives "teach.report:me:q1", while
        // teacherId 42 gives "teach.report:42:q1". Requesting one's own id explicitly is therefore
        // cached separately from null.
        fun reportKey(period: ReportPeriodSpec, teacherId: Long?): String =
            "teach.report:${teacherId ?: "me"}:${period.key}"

        // The distinct "report-teachers" prefix keeps these entries from colliding with report
        // keys for the same period.
        fun teachersKey(period: ReportPeriodSpec): String = "teach.report-teachers:${period.key}"
    }
}
