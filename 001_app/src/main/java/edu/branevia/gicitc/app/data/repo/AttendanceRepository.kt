/*
 * Keeps the acting student's timetable, today's classes and attendance in a local cache. Each read
 * method returns a Flow from the cache, and each refresh method fetches from the API and writes
 * the result back, so collectors of the matching Flow see the new data. Timetable and today's
 * classes are stored as whole documents under string keys, summaries as rows under one key, and
 * details as one row per offering.
 */
package edu.branevia.gicitc.app.data.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import edu.branevia.gicitc.app.data.api.AttendanceDetail
import edu.branevia.gicitc.app.data.api.AttendanceSummary
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.TeachingSlot
import edu.branevia.gicitc.app.data.api.TodayClass
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import edu.branevia.gicitc.app.platform.ioDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlin.time.Instant

/**
 * The acting student's own attendance — their timetable, today's classes, and the
 * per-subject summary.
 */
class AttendanceRepository(private val api: GicitcApi, private val cache: CacheStore) {
    /**
     * A getter, so cache.queries is read again on every access instead of being kept in a field.
     */
    private val q get() = cache.queries

    // --- Teaching timetable -------------------------------------------------------

    /** Cached weekly teaching timetable. */
    fun teachingTimetable(): Flow<Cached<List<TeachingSlot>>?> =
        cache.documentList(KEY_TEACHING_TIMETABLE, TeachingSlot.serializer())

    suspend fun refreshTeachingTimetable() {
        // The API call finishes before anything is written, so if it throws, the cached document
        // stays as it was.
        cache.putDocument(KEY_TEACHING_TIMETABLE, ListSerializer(TeachingSlot.serializer()), api.teachingTimetable())
    }

    // --- Today's classes ----------------------------------------------------------

    fun today(): Flow<Cached<List<TodayClass>>?> = cache.documentList(KEY_TODAY, TodayClass.serializer())

    suspend fun refreshToday() {
        cache.putDocument(KEY_TODAY, ListSerializer(TodayClass.serializer()), api.today())
    }

    // --- Attendance ---------------------------------------------------------------

    fun summaries(): Flow<Cached<List<AttendanceSummary>>?> =
        cache.list(cache.payloads(q.selectAttendanceSummaries()), KEY_SUMMARIES, AttendanceSummary.serializer())

    suspend fun refreshSummaries() {
        // Fetched outside the transaction, so a failed call leaves the old rows untouched.
        val fresh = api.myAttendance()
        // Delete, insert and timestamp run in one transaction, so readers never see a
        // half-replaced list.
        cache.database.transaction {
            q.deleteAttendanceSummaries()
            // Each row gets its list index, for example 0, 1 and 2 for three subjects.
            fresh.forEachIndexed { index, s ->
                q.insertAttendanceSummary(s.offeringId, index.toLong(), cache.encode(AttendanceSummary.serializer(), s))
            }
            cache.markUpdated(KEY_SUMMARIES)
        }
    }

    /** One subject's latest attendance; null until fetched once. */
    fun detail(offeringId: Long): Flow<Cached<AttendanceDetail>?> =
        q.selectAttendanceDetail(offeringId)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { row ->
                row?.let { Cached(cache.decode(AttendanceDetail.serializer(), it.payload), Instant.fromEpochMilliseconds(it.updatedAt)) }
            }

    /**
     * The upsert keeps one row per offeringId, and detail() turns its epoch-millisecond updatedAt
     * back into an Instant.
     */
    suspend fun refreshDetail(offeringId: Long) {
        val fresh = api.myAttendance(offeringId)
        q.upsertAttendanceDetail(
            offeringId = offeringId,
            payload = cache.encode(AttendanceDetail.serializer(), fresh),
            updatedAt = cache.now().toEpochMilliseconds(),
        )
    }

    /**
     * Changing a key makes reads look under the new name, so data saved under the old key is no
     * longer found.
     */
    companion object {
        const val KEY_TODAY = "me.today"
        const val KEY_TEACHING_TIMETABLE = "me.teaching-timetable"
        const val KEY_SUMMARIES = "me.attendance"
    }
}
