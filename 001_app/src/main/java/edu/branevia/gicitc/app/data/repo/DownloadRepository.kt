package edu.branevia.gicitc.app.data.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.QueryResult
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.api.Chapter
import edu.branevia.gicitc.app.data.api.Fetched
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.Material
import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.db.CacheQueries
import edu.branevia.gicitc.app.data.db.Download
import edu.branevia.gicitc.app.data.offline.OfflinePages
import edu.branevia.gicitc.app.platform.FileStore
import edu.branevia.gicitc.app.platform.ioDispatcher
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Offline copies of chapter PDFs, course materials and whole chapter pages
 * (slides and lab exercises).
 *
 * The catalogue of what is on disk lives in the cache database; the bytes
 * live in [FileStore].
 */
class DownloadRepository(
    private val api: GicitcApi,
    private val cache: CacheStore,
    private val files: FileStore,
    private val env: AppEnvironment,
    private val shippedFiles: suspend (String) -> ByteArray = OfflinePages.shippedFiles,
) {
    private val q: CacheQueries get() = cache.queries

    /** Every saved download, as recorded in the catalogue. */
    fun downloads(): Flow<List<DownloadItem>> =
        q.selectDownloads().asFlow().mapToList(ioDispatcher).map { rows ->
            rows.map(::toItem)
        }

    /** One download, or null when it is not recorded or its file is no longer on disk. */
    fun download(id: String): Flow<DownloadItem?> =
        q.selectDownload(id).asFlow().mapToOneOrNull(ioDispatcher).map { row -> row?.let(::toItem)?.takeIf { files.exists(it.localPath) } }

    /** Lecture PDF → device. Progress is fractional, null when the size is unknown. */
    suspend fun downloadChapter(courseSlug: String, chapter: Chapter, onProgress: (Float?) -> Unit): DownloadItem {
        val url = requireNotNull(chapter.pdfUrl) { "The chapter has no PDF" }
        // The file name is the last URL segment, for example "files/ch3.pdf" gives "ch3.pdf". A
        // trailing slash leaves it blank, so chapter 3 falls back to "chapter-3.pdf".
        return fetch(
            id = chapterId(courseSlug, chapter.number),
            title = chapter.titleEn,
            fileName = url.substringAfterLast('/').ifBlank { "chapter-${chapter.number}.pdf" },
            url = env.absoluteUrl(url),
            courseSlug = courseSlug,
            onProgress = onProgress,
        )
    }

    /** Material file → device, fetched through the API's download route. */
    suspend fun downloadMaterial(courseSlug: String?, material: Material, onProgress: (Float?) -> Unit): DownloadItem =
        fetch(
            id = materialId(material.id),
            title = material.title,
            fileName = material.fileName ?: "material-${material.id}.pdf",
            url = "materials/${material.id}/download",
            courseSlug = courseSlug,
            onProgress = onProgress,
        )

    /** Save a chapter page (slides or the lab) for reading offline. */
    suspend fun downloadPage(courseSlug: String, chapter: Chapter, page: ChapterPage): DownloadItem {
        val url = requireNotNull(if (page == ChapterPage.LAB) chapter.labUrl else chapter.slidesUrl) {
            "The chapter has no such page"
        }
        // A null etag asks for the full page rather than a conditional fetch.
        val fetched = api.chapterPage(courseSlug, chapter.number, page.apiName, null)
        // Any result other than Changed fails here with IllegalStateException, and nothing is
        // written.
        check(fetched is Fetched.Changed) { "No page" }
        return storePage(
            id = pageId(courseSlug, chapter.number, page),
            title = chapter.titleEn,
            saved = SavedPage(courseSlug, chapter.number, page, url, etag = null),
            fetched = fetched,
        )
    }

    /** The URL of a saved chapter page, or null when none is saved under [id]. */
    fun savedPageUrl(id: String): String? = savedPage(id)?.url

    /** Install the shared files that saved pages rely on. */
    suspend fun installPageAssets() {
        OfflinePages.install(files, shippedFiles)
    }

    /**
     * Re-fetch a saved page and overwrite the copy on disk, keeping the
     * saved title. The stored etag is sent along, so an unchanged page is
     * not downloaded again.
     *
     * @return whether the server had anything new; false when it did not, or
     *   when the page is no longer saved
     */
    suspend fun refreshPage(id: String): Boolean {
        val saved = savedPage(id) ?: return false
        // A metadata document without a catalogue row also returns false.
        val title = q.selectDownload(id).executeAsOneOrNull()?.title ?: return false
        val fetched = api.chapterPage(saved.courseSlug, saved.chapter, saved.page.apiName, saved.etag)
        return when (fetched) {
            // On NotModified, the copy on disk and the stored etag are left untouched.
            Fetched.NotModified -> false
            is Fetched.Changed -> {
                storePage(id, title, saved, fetched)
                true
            }
        }
    }

    private suspend fun storePage(id: String, title: String, saved: SavedPage, fetched: Fetched.Changed<String>): DownloadItem {
        // Shared assets are installed before each store, because the rewritten HTML depends on
        // them.
        OfflinePages.install(files, shippedFiles)
        val html = OfflinePages.rewrite(fetched.value).encodeToByteArray()
        val path = files.downloadPath("${safeName(id)}.html")
        withContext(ioDispatcher) { files.write(path, html) }
        // The size is the count of encoded UTF-8 bytes, not characters.
        val item = DownloadItem(id, title, saved.url.substringAfterLast('/'), path, html.size.toLong(), saved.courseSlug, cache.now())
        // The catalogue row and the page metadata are written in one transaction, so a saved page
        // never has one without the other.
        q.transaction {
            q.insertDownload(item.id, item.title, item.fileName, item.localPath, item.sizeBytes, item.courseSlug, item.downloadedAt.toEpochMilliseconds())
            // The etag from this response is stored in place of the saved one, so the next refresh
            // sends it. Pages saved by downloadPage start with a null etag.
            q.upsertDocument(pageKey(id), AppJson.encodeToString(SavedPage.serializer(), saved.copy(etag = fetched.etag)), item.downloadedAt.toEpochMilliseconds())
        }
        return item
    }

    /**
     * Metadata that does not decode counts as not saved. refreshPage then returns false and
     * savedPageUrl returns null.
     */
    private fun savedPage(id: String): SavedPage? =
        q.selectDocument(pageKey(id)).executeAsOneOrNull()
            ?.let { runCatching { AppJson.decodeFromString(SavedPage.serializer(), it.payload) }.getOrNull() }

    private suspend fun fetch(id: String, title: String, fileName: String, url: String, courseSlug: String?, onProgress: (Float?) -> Unit): DownloadItem {
        val path = files.downloadPath("${safeName(id)}.pdf")
        val written = try {
            withContext(ioDispatcher) {
                // use closes the sink before the catch below deletes the file. Progress is null
                // when the total is null or 0. For example, 512 of 2048 bytes gives 0.25.
                files.openSink(path).use { sink ->
                    api.download(url, sink) { done, total -> onProgress(total?.takeIf { it > 0 }?.let { done.toFloat() / it }) }
                }
            }
        } catch (e: Throwable) {
            // Never leave a truncated file behind: the catalogue only records
            // complete ones. Run inside NonCancellable so the delete still
            // happens when this coroutine is being cancelled.
            withContext(ioDispatcher + NonCancellable) { files.delete(path) }
            // The rethrow includes cancellation, so callers see the original failure.
            throw e
        }
        val item = DownloadItem(id, title, fileName, path, written, courseSlug, cache.now())
        // This row is inserted only after the whole body was written.
        q.insertDownload(item.id, item.title, item.fileName, item.localPath, item.sizeBytes, item.courseSlug, item.downloadedAt.toEpochMilliseconds())
        return item
    }

    /** Remove one download, file and catalogue entry together. */
    suspend fun delete(id: String): QueryResult<Long> = withContext(ioDispatcher) {
        // The file is deleted first. With no catalogue row, only the row deletions below run.
        q.selectDownload(id).executeAsOneOrNull()?.let { files.delete(it.localPath) }
        q.deleteDownload(id)
        q.deleteDocument(pageKey(id))
    }

    /**
     * Delete every downloaded file on disk. Files that cannot be deleted are
     * skipped; the catalogue rows are left as they are.
     */
    suspend fun deleteAllFiles() = withContext(ioDispatcher) {
        q.selectDownloads().executeAsList().forEach {
            try {
                files.delete(it.localPath)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Timestamps are stored as epoch milliseconds, so anything finer is lost on the round trip.
     */
    private fun toItem(d: Download) = DownloadItem(d.id, d.title, d.fileName, d.localPath, d.sizeBytes, d.courseSlug, Instant.fromEpochMilliseconds(d.downloadedAt))

    /** Filesystem-safe name derived from the id alone: it is stable, so re-downloading replaces the file rather than accumulating copies. */
    private fun safeName(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_")

    companion object {
        // For example, chapterId("net", 3) gives "chapter:net:3", which is stored as
        // "chapter_net_3.pdf".
        fun chapterId(courseSlug: String, number: Int) = "chapter:$courseSlug:$number"
        fun materialId(materialId: Long) = "material:$materialId"

        /** Whether an id names a fetched page rather than a handed-over file. */
        fun isPage(id: String) = id.startsWith("lab:") || id.startsWith("slides:")

        // For example, the LAB page gives "lab:net:3". The prefixes must stay in step with isPage.
        fun pageId(courseSlug: String, number: Int, page: ChapterPage) =
            "${if (page == ChapterPage.LAB) "lab" else "slides"}:$courseSlug:$number"

        // Document key under which a saved page's metadata is stored.
        private fun pageKey(id: String) = "offline-page:$id"
    }
}

/**
 * Must match the literals DownloadItem.kind tests, or items get a different kind.
 */
private const val LAB_PREFIX = "lab:"
private const val SLIDES_PREFIX = "slides:"
