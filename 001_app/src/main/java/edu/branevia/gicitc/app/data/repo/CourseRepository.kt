package edu.branevia.gicitc.app.data.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.Chapter
import edu.branevia.gicitc.app.data.api.CourseCard
import edu.branevia.gicitc.app.data.api.CourseDetail
import edu.branevia.gicitc.app.data.api.CourseRole
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.MyCourse
import edu.branevia.gicitc.app.data.api.Quiz
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import edu.branevia.gicitc.app.data.db.CacheQueries
import edu.branevia.gicitc.app.platform.ioDispatcher
import kotlin.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CourseRepository(private val api: GicitcApi, private val cache: CacheStore) {

    private val q: CacheQueries get() = cache.queries

    /* --- the open catalogue --- */

    /** The catalogue (list view; no chapters, no files). Offline, the cached list. */
    fun catalogue(): Flow<Cached<List<CourseCard>>> =
        cache.list(
            cache.payloads(q.selectCourses()),
            KEY_CATALOGUE, CourseCard.serializer(),
        )

    suspend fun refreshCatalogue() {
        // The fetch runs before the transaction, so a network failure throws before any cached row
        // is deleted.
        val wire = api.courses()
        // Delete, insert and timestamp commit together, so observers see the old list or the new
        // one, never an empty gap.
        cache.database.transaction {
            q.deleteCourses()                    // this list is authoritative — gone means gone
            // The index is stored as the position, keeping the server's order in the cache.
            wire.forEachIndexed { i, c ->
                q.insertCourse(c.slug, i.toLong(), cache.encode(CourseCard.serializer(), c))
            }
            // Marked inside the transaction so the list's update time only changes when its rows
            // do.
            cache.markUpdated(KEY_CATALOGUE)
        }
    }

    /* --- me/courses (lightweight list + role) --- */

    /** The own-courses list. Offline, the cached list. */
    fun myCourses(): Flow<Cached<List<MyCourse>>> =
        cache.list(
            cache.payloads(q.selectMyCourses()),
            KEY_MY_COURSES, MyCourse.serializer(),
        )

    /**
     * Fetches the own-courses list and replaces the cached one with it (indices preserve
     * server order). Returns the fetched list unfiltered.
     */
    suspend fun refreshMyCourses(): List<MyCourse> {
        val wire = api.myCourses()
        cache.database.transaction {
            q.deleteMyCourses()                  // authoritative
            wire.forEachIndexed { i, mc ->
                q.insertMyCourse(
                    offeringId = mc.offeringId,
                    courseSlug = mc.course.slug,
                    role = mc.role.name,
                    currentTerm = if (mc.currentTerm) 1L else 0L,
                    position = i.toLong(),
                    payload = cache.encode(MyCourse.serializer(), mc),
                )
            }
            cache.markUpdated(KEY_MY_COURSES)
        }
        // Callers filter this themselves, as the dashboard fan-out does for current-term courses.
        return wire
    }

    /* --- me/courses/{slug} --- */

    /** One course's content with the time it was cached. Null until the course has been opened once. */
    fun course(slug: String): Flow<Cached<CourseDetail>?> =
        q.selectCourseDetail(slug).asFlow().mapToOneOrNull(ioDispatcher)
            .map { it?.let { r -> Cached(cache.decode(CourseDetail.serializer(), r.payload), Instant.fromEpochMilliseconds(r.updatedAt)) } }

    /**
     * Fetches one course's content and caches it in two places: whole, for the course
     * page, and chapter by chapter, for the chapter page.
     */
    suspend fun refreshCourse(slug: String): CourseDetail {
        val wire = api.course(slug)
        cache.database.transaction {
            // The detail row carries its own fetch time, which course() reads back as the cached
            // time.
            q.upsertCourseDetail(slug, cache.encode(CourseDetail.serializer(), wire), cache.now().toEpochMilliseconds())
            // Old chapters are dropped first so chapters the server no longer lists do not linger;
            // the transaction means readers never see the course without its chapters.
            q.deleteChapters(slug)
            wire.chapters.forEach { q.insertChapter(slug, it.number.toLong(), cache.encode(Chapter.serializer(), it)) }
        }
        return wire
    }

    /* --- chapters & quizzes --- */

    /** One chapter, offline too. Null until the course has been opened once. */
    fun chapter(slug: String, number: Int): Flow<Chapter?> =
        q.selectChapter(slug, number.toLong()).asFlow().mapToOneOrNull(ioDispatcher)
            .map { it?.let { p -> cache.decode(Chapter.serializer(), p) } }

    /** One chapter's quiz, fetched from the server. Not cached. */
    suspend fun quiz(slug: String, chapter: Int): Quiz = api.quiz(slug, chapter)

    /* --- the dashboard's fan-out: this term's own courses, each refreshed --- */

    /**
     * Refreshes the own-courses list, then the details of every current-term course in
     * parallel. A course that fails to refresh keeps its cached snapshot.
     */
    suspend fun refreshMyCoursesWithDetails(): Unit = coroutineScope {
        // One course can have several current-term offerings, so slugs are deduplicated: two
        // offerings of one slug cause one refresh, not two.
        val mine = refreshMyCourses()
            .filter { it.currentTerm }
            .map { it.course.slug }.distinct()
        // Each refresh is caught on its own: inside coroutineScope an uncaught failure in one
        // async would cancel its siblings and fail the whole fan-out.
        mine.map { slug ->
            async { runSuspendCatching { refreshCourse(slug) } }   // a flaky course keeps its snapshot; the rest still warm
        }.awaitAll()
    }

    /* --- projections over the cache --- */

    /**
     * The newest published materials across the cached courses you hold a role in,
     * newest first, at most `limit` of them.
     */
    fun recentMaterials(limit: Int = 5): Flow<List<RecentMaterial>> =
        q.selectAllCourseDetails().asFlow().mapToList(ioDispatcher)
            .map { rows ->
                rows.mapNotNull { runCatching { cache.decode(CourseDetail.serializer(), it) }.getOrNull() }
                    .filter { it.myRole != null }
                    .flatMap { d -> d.materials.map { RecentMaterial(d.slug, d.titleEn, d.titleKm, it) } }
                    .filter { it.material.publishedAt != null }
                    .sortedByDescending { it.material.publishedAt }
                    .take(limit)
            }

    /** The offerings you teach or assist in. */
    fun teachingOfferings(): Flow<List<MyCourse>> =
        myCourses().map { c -> c.data.teachingClasses() }

    companion object {
        /**
         * These keys tie each list's update time to its rows, both written here and read in
         * cache.list.
         */
        const val KEY_CATALOGUE = "courses"       // the open catalogue (list view)
        const val KEY_MY_COURSES = "me.courses"   // the course list (lightweight)
    }
}

/** The classes the user teaches or assists in. */
fun List<MyCourse>.teachingClasses(): List<MyCourse> =
    filter { it.role == CourseRole.TEACHER || it.role == CourseRole.ASSISTANT }
