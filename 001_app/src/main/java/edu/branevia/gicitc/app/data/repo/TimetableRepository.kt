package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.Fetched
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.GroupWeek
import edu.branevia.gicitc.app.data.api.Holiday
import edu.branevia.gicitc.app.data.api.TimetableGroup
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Cache-first repository for timetables and calendar holidays.
 *
 * - Timetable weeks are cached per (group, Monday) in the generic `document`
 *   store. A cached week is **fresh** (returned without touching the network)
 *   for [CURRENT_WEEK_FRESH_FOR] while its week has not ended yet, and for
 *   [PAST_WEEK_FRESH_FOR] once it has.
 * - Fetches send the stored ETag; a `304` keeps the cached body and writes it
 *   back to the store.
 * - The group list is reference data, served from the cache for
 *   [GROUPS_FRESH_FOR] unless a refresh is forced.
 */
class TimetableRepository(
    private val api: GicitcApi,
    private val cache: CacheStore,
) {

    companion object {
        /** Generic cache-store keys. */
        const val KEY_GROUPS = "me.timetable.groups"
        const val KEY_HOLIDAYS = "holidays"
        const val WEEK_PREFIX = "timetable.week."

        /** Keep at most this many cached weeks; keys beyond this count are deleted. */
        const val MAX_WEEKS = 40

        /** How long the cached group list is served without a network check. */
        val GROUPS_FRESH_FOR: Duration = 12.hours

        /** How long a week that has not ended yet stays fresh. */
        val CURRENT_WEEK_FRESH_FOR: Duration = 15.minutes

        /** How long a week that has already ended stays fresh. */
        val PAST_WEEK_FRESH_FOR: Duration = 7.days

        /** Upper bound on stored holiday dates. */
        const val MAX_HOLIDAYS = 200

        /**
         * Replaces [from]..[to] in [stored] with [fetched], keeping every date
         * outside that window (one entry per date, sorted by date, bounded).
         */
        fun mergeHolidays(
            stored: List<Holiday>,
            fetched: List<Holiday>,
            from: LocalDate,
            to: LocalDate,
        ): List<Holiday> {
            val kept = stored.filter { it.date < from || it.date > to }
            val inRange = fetched.filter { it.date in from..to }
            // Kept and in-range dates never overlap, so distinctBy only removes repeats within one
            // list, keeping the first. takeLast keeps the latest MAX_HOLIDAYS dates. Example:
            // stored days 1 and 10, window 5..15 fetched as day 12 gives days 1 and 12.
            return (kept + inRange)
                .distinctBy { it.date }
                .sortedBy { it.date }
                .takeLast(MAX_HOLIDAYS)
        }

        /**
         * Every key begins with WEEK_PREFIX, which is the prefix evictOldWeeks matches on.
         */
        fun weekKey(group: TimetableGroup, monday: LocalDate) =
            WEEK_PREFIX + group.key + "|" + monday

        /**
         * How long a stored week stays fresh without a network check.
         */
        fun isFresh(updatedAt: Instant?, weekEnd: LocalDate, today: LocalDate, now: Instant): Boolean {
            // A row without a timestamp is never fresh.
            if (updatedAt == null) return false
            val age = now - updatedAt
            // A timestamp later than now, for example after the clock moved back, counts as stale,
            // so the week is fetched again rather than trusted for the whole window.
            if (age < Duration.ZERO) return false
            // A week that ended before today, saved 3 days ago, is fresh (3 days < 7 days). A week
            // still running, saved 20 minutes ago, is stale (20 min ≥ 15 min).
            return age < if (weekEnd < today) PAST_WEEK_FRESH_FOR else CURRENT_WEEK_FRESH_FOR
        }
    }

    /**
     * A cached value carrying the ETag of the response it came from, so the
     * next fetch can send it.
     */
    @Serializable
    data class Stored<T>(
        val etag: String? = null,
        val value: T,
    )

    /**
     * Groups and weeks keep an ETag. Holidays are stored as a bare list.
     */
    private val groupsSerializer = Stored.serializer(ListSerializer(TimetableGroup.serializer()))
    private val weekSerializer = Stored.serializer(GroupWeek.serializer())
    private val holidaysSerializer = ListSerializer(Holiday.serializer())

    // ---- Holidays ----------------------------------------------------

    /** Locally cached holidays (possibly empty). */
    fun holidays(): Flow<List<Holiday>> =
        cache.document(KEY_HOLIDAYS, holidaysSerializer).map { it?.data ?: emptyList() }

    /**
     * Fetches holidays for [from]..[to] and merges them into the store.
     *
     * The fetched window replaces the same dates in the store, and every
     * already-cached date outside that window is kept.
     *
     * Network errors propagate and leave the store untouched.
     */
    suspend fun refreshHolidays(from: LocalDate, to: LocalDate): List<Holiday> {
        // The fetch runs before the store is read or written, so a failure leaves it unchanged.
        // The caller gets only the fetched window, not the merged list.
        val fetched = api.holidays(from, to)
        val stored = cache.document(KEY_HOLIDAYS, holidaysSerializer).first()?.data ?: emptyList()
        cache.putDocument(KEY_HOLIDAYS, holidaysSerializer, mergeHolidays(stored, fetched, from, to))
        return fetched
    }

    // ---- Group list --------------------------------------------------

    /** Locally cached group list (or null when never fetched). */
    suspend fun cachedGroups(): Cached<List<TimetableGroup>>? =
        cache.document(KEY_GROUPS, groupsSerializer)
            .first()?.let { Cached(it.data.value, it.updatedAt) }

    /**
     * Refreshes the group list on cache miss, once [GROUPS_FRESH_FOR] has
     * elapsed since the last refresh, or on [force].
     *
     * Within that window the cached list is returned with no network call;
     * a `304` keeps the cached list.
     */
    suspend fun refreshGroups(force: Boolean = true): List<TimetableGroup> {
        // force defaults to true, so a bare call always checks the network.
        val stored = cache.document(KEY_GROUPS, groupsSerializer).first()
        val age = stored?.updatedAt?.let { cache.now() - it }
        // A missing timestamp or a negative age always goes to the network, even without force.
        if (!force && stored != null && age != null && age >= Duration.ZERO && age < GROUPS_FRESH_FOR) {
            return stored.data.value
        }
        val etag = stored?.data?.etag
        return when (val fetched = api.timetableGroupsIfChanged(etag)) {
            Fetched.NotModified -> {
                // Keep the cached list; without one, fall back to a plain fetch.
                stored?.data?.let { put(KEY_GROUPS, groupsSerializer, it); it.value }
                    ?: api.timetableGroups().also { put(KEY_GROUPS, groupsSerializer, Stored(null, it)) }
            }
            is Fetched.Changed -> {
                // The new ETag is stored so the next check can send it.
                put(KEY_GROUPS, groupsSerializer, Stored(fetched.etag, fetched.value))
                fetched.value
            }
        }
    }

    // ---- Week timetables ---------------------------------------------

    /** Locally cached week for [group] starting [monday] (or null). */
    suspend fun cachedWeek(group: TimetableGroup, monday: LocalDate): Cached<GroupWeek>? =
        cache.document(weekKey(group, monday), weekSerializer)
            .first()?.let { Cached(it.data.value, it.updatedAt) }

    /**
     * Loads a week timetable.
     *
     * @param today decides whether the cached week has already ended, which
     *   selects how long it stays fresh (see [isFresh]).
     * @param force bypasses the freshness check (explicit refresh).
     */
    suspend fun loadWeek(
        group: TimetableGroup,
        monday: LocalDate,
        today: LocalDate,
        force: Boolean = false,
    ): Cached<GroupWeek> {
        val key = weekKey(group, monday)
        val stored = cache.document(key, weekSerializer).first()
        if (!force && stored != null &&
            isFresh(stored.updatedAt, stored.data.value.weekEnd, today, cache.now())
        ) {
            return Cached(stored.data.value, stored.updatedAt)
        }
        val etag = stored?.data?.etag
        val value = when (val fetched =
            if (group.isMine) api.myTimetableIfChanged(monday, etag)
            else api.groupTimetableIfChanged(group.termId, group.yearLevel, group.groupName, monday, etag)
        ) {
            // 304: keep the cached body; without one, fall back to a plain fetch.
            Fetched.NotModified -> stored?.data ?: Stored(
                etag = null,
                value = if (group.isMine) api.myTimetable(monday)
                else api.groupTimetable(group.termId, group.yearLevel, group.groupName, monday),
            )
            is Fetched.Changed -> Stored(fetched.etag, fetched.value)
        }
        // A 304 also writes the unchanged body back, which restarts its freshness window.
        put(key, weekSerializer, value)
        evictOldWeeks()
        // Reports the time of this load, not the previous updatedAt, even on a 304.
        return Cached(value.value, cache.now())
    }

    /** Writes a [Stored] value to the document store. */
    private fun <T> put(key: String, serializer: KSerializer<Stored<T>>, value: Stored<T>) {
        cache.putDocument(key, serializer, value)
    }

    /**
     * Deletes cached weeks beyond the first [MAX_WEEKS] keys returned by the
     * store. Runs after every week fetch, so the store stays bounded without a
     * background job. Only `timetable.week.*` rows are touched — groups and
     * holidays are never evicted here.
     */
    private fun evictOldWeeks() {
        // Which weeks survive depends on the order selectDocumentKeys returns the keys; every key
        // after the first MAX_WEEKS is deleted, including one just written. Group and holiday keys
        // do not begin with WEEK_PREFIX, so the pattern never matches them.
        cache.queries
            .selectDocumentKeys("$WEEK_PREFIX%")
            .executeAsList()
            .drop(MAX_WEEKS)
            .forEach { cache.queries.deleteDocument(it) }
    }
}
