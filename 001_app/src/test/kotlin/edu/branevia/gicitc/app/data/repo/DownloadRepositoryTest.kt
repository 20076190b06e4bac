/*
 * Runs DownloadRepository against a mock portal, an in-memory SQLite catalogue and a temporary
 * folder, checking the file on disk and the catalogue row together. A successful download stores
 * both and reports progress, a refused one stores neither, delete removes both, and page ids
 * encode their kind.
 */
package edu.branevia.gicitc.app.data.repo

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.Material
import edu.branevia.gicitc.app.data.auth.SessionSignals
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.db.GicitcDatabase
import edu.branevia.gicitc.app.platform.AppFolder
import edu.branevia.gicitc.app.platform.DesktopFileStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.File
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DownloadRepositoryTest {
    @TempDir
    lateinit var dir: File

    /**
     * The file name ends in .pdf, and with id 7 the local file checked below is material_7.pdf.
     */
    private val material = Material(id = 7, title = "Syllabus", fileName = "syllabus.pdf", url = "/files/syllabus.pdf")

    /** A repository over an in-memory cache and a portal that answers every call with [status] and [body]. */
    private fun repository(status: HttpStatusCode, body: ByteArray): DownloadRepository {
        // Content-Length is set to the body size, so progress can be reported as a fraction of it.
        val client = HttpClient(MockEngine { respond(body, status, headersOf(HttpHeaders.ContentLength, "${body.size}")) }) {
            defaultRequest { url("http://portal.test/api/v1/") }
        }
        // Each repository gets a fresh database with the full schema, so no test sees another's
        // rows.
        val cache = CacheStore(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), GicitcDatabase.schema), Clock.System)
        val env = AppEnvironment("http://portal.test", "1.4.0", Platform.WINDOWS, "http://portal.test/app")
        return DownloadRepository(GicitcApi(client, SessionSignals()), cache, DesktopFileStore(AppFolder(dir)), env) { ByteArray(0) }
    }

    @Test
    fun `a finished download is recorded with its size, progress as fractions of Content-Length`() = runTest {
        // A 2048-byte body makes both the recorded size and the final fraction of 1 checkable.
        val repo = repository(HttpStatusCode.OK, ByteArray(2048) { 1 })
        val progress = mutableListOf<Float?>()
        val item = repo.downloadMaterial("net", material) { progress += it }
        assertEquals(2048, item.sizeBytes)
        assertEquals(1f, progress.last())
        // The first value of the catalogue flow already lists the new item.
        assertEquals(listOf(item.id), repo.downloads().first().map { it.id })
        assertEquals(DownloadKind.PDF, item.kind)
    }

    @Test
    fun `a refused download leaves neither a file nor a catalogue row`() = runTest {
        val repo = repository(HttpStatusCode.Forbidden, """{"detail":"Teachers only"}""".encodeToByteArray())
        // The 403 surfaces as an ApiException carrying its status rather than being saved as the
        // file.
        assertEquals(403, assertFailsWith<ApiException> { repo.downloadMaterial("net", material) {} }.status)
        assertEquals(emptyList(), repo.downloads().first())
        // No partial file remains under downloads.
        assertFalse(File(dir, "downloads/material_7.pdf").exists())
    }

    @Test
    fun `delete removes the file and its row`() = runTest {
        val repo = repository(HttpStatusCode.OK, ByteArray(10))
        // A null course is accepted.
        val item = repo.downloadMaterial(null, material) {}
        assertTrue(File(item.localPath).exists())
        repo.delete(item.id)
        assertFalse(File(item.localPath).exists())
        // After delete, the row's flow emits null.
        assertNull(repo.download(item.id).first())
    }

    @Test
    fun `page ids carry the prefix that makes them pages of their kind`() {
        // pageId takes the course, the chapter number and the page kind.
        val lab = DownloadRepository.pageId("net", 3, ChapterPage.LAB)
        assertTrue(DownloadRepository.isPage(lab))
        assertFalse(DownloadRepository.isPage(DownloadRepository.chapterId("net", 3)))
        // Only the id is given a meaningful value, so the LAB kind comes from the id's prefix
        // alone.
        assertEquals(DownloadKind.LAB, DownloadItem(lab, "", "", "", 0, null, Clock.System.now()).kind)
    }
}
