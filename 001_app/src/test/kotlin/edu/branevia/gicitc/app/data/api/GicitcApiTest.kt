/*
 * Drives GicitcApi over a Ktor MockEngine whose handler both checks the outgoing request and
 * builds the reply. This pins down behaviour its members share: problem codes raising session
 * signals, conditional reads with ETag, and paging parameters.
 */
package edu.branevia.gicitc.app.data.api

import edu.branevia.gicitc.app.data.auth.SessionSignals
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The shared handling every GicitcApi member goes through. */
class GicitcApiTest {
    private val signals = SessionSignals()
    private val json = headersOf(HttpHeaders.ContentType, "application/json")

    private fun api(handler: MockRequestHandler) = GicitcApi(
        HttpClient(MockEngine(handler)) {
            // Ktor returns non-2xx replies instead of throwing, so the tests see GicitcApi's own
            // status handling.
            expectSuccess = false
            install(ContentNegotiation) { json(AppJson) }
            // Member paths resolve under this base.
            defaultRequest { url("http://portal.test/api/v1/") }
        },
        signals,
    )

    @Test
    fun `a PASSWORD_CHANGE_REQUIRED problem raises the signal and still fails the call`() = runBlocking {
        val api = api { respond("""{"code":"PASSWORD_CHANGE_REQUIRED"}""", HttpStatusCode.Forbidden, json) }
        // UNDISPATCHED runs the collector up to its wait before the call, so the signal raised
        // during today() is caught.
        val signal = async(start = CoroutineStart.UNDISPATCHED) { signals.signals.first() }

        val e = assertFailsWith<ApiException> { api.today() }

        assertEquals(403, e.status)
        assertEquals(SessionSignals.Signal.PasswordChangeRequired, signal.await())
    }

    @Test
    fun `a conditional read sends the tag and takes 304 as not modified`() = runBlocking {
        val api = api { request ->
            assertEquals("\"v1\"", request.headers[HttpHeaders.IfNoneMatch])
            respond("", HttpStatusCode.NotModified)
        }

        // An empty 304 reply becomes NotModified.
        assertEquals(Fetched.NotModified, api.timetableGroupsIfChanged("\"v1\""))
    }

    @Test
    fun `a read without a tag is unconditional and keeps the new tag`() = runBlocking {
        val api = api { request ->
            assertNull(request.headers[HttpHeaders.IfNoneMatch])
            // The body is read as text, and the reply's ETag becomes the tag to keep.
            respond("<h1>Lab</h1>", HttpStatusCode.OK, headersOf(HttpHeaders.ETag, "\"v2\""))
        }

        assertEquals(Fetched.Changed("<h1>Lab</h1>", "\"v2\""), api.chapterPage("oop", 1, "lab", null))
    }

    @Test
    fun `paged reads send page and size`() = runBlocking {
        val api = api { request ->
            assertEquals("2", request.url.parameters["page"])
            assertEquals("50", request.url.parameters["size"])
            // Page 2 of 4 total pages is not the last, whether numbering starts at 0 or 1.
            respond("""{"content":[],"page":{"number":2,"totalPages":4}}""", HttpStatusCode.OK, json)
        }

        assertEquals(false, api.announcements(page = 2, size = 50).isLast)
    }
}
