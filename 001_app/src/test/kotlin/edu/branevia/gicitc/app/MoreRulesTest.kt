/*
 * Tests the search, feedback, department device and release notes view models against a real
 * GicitcApi whose HTTP client runs on Ktor's MockEngine. PortalRulesTest supplies that client, a
 * fixed DeviceInfo, an in-memory SQLite cache for ContentRepository, and a helper that blocks
 * until a state flow meets a condition. Each test sets handler before creating its view model.
 * Main is swapped for an unconfined test dispatcher around each test, so viewModelScope work
 * starts at once.
 */
package edu.branevia.gicitc.app

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.data.api.ErrorMessage
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.PageInfo
import edu.branevia.gicitc.app.data.api.Paged
import edu.branevia.gicitc.app.data.api.ReleaseNote
import edu.branevia.gicitc.app.data.api.SearchHit
import edu.branevia.gicitc.app.data.auth.SessionSignals
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.device.DeviceIdentity
import edu.branevia.gicitc.app.data.repo.ContentRepository
import edu.branevia.gicitc.app.feature.admin.DepartmentDeviceViewModel
import edu.branevia.gicitc.app.feature.more.FeedbackViewModel
import edu.branevia.gicitc.app.feature.more.ReleaseNotesViewModel
import edu.branevia.gicitc.app.feature.more.SearchViewModel
import edu.branevia.gicitc.app.platform.DeviceInfo
import edu.branevia.gicitc.app.platform.InMemorySecureStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** View models of the More and admin areas over a GicitcApi whose portal answers from [handler]. */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class PortalRulesTest {
    /**
     * The default answer is 404, which the device tests read as not registered.
     */
    protected var handler: MockRequestHandler = { respond("", HttpStatusCode.NotFound) }
    protected val api = GicitcApi(
        HttpClient(MockEngine { handler(it) }) {
            // AppJson decodes the mocked bodies that the helpers below encode with the same
            // AppJson.
            install(ContentNegotiation) { json(AppJson) }
            // Relative API paths resolve against the test portal's base.
            defaultRequest { url("http://portal.test/api/v1/") }
        },
        SessionSignals(),
    )
    protected val device = object : DeviceInfo {
        override val platform = Platform.WINDOWS
        override val model = "Test PC"
        override fun systemLanguageTag() = "en"
    }

    /**
     * Each call builds a fresh in-memory database, so cached content never carries over between
     * tests.
     */
    protected fun content() = ContentRepository(api, CacheStore(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY), Clock.System))

    /**
     * Blocks until the flow emits a matching value, and fails after five seconds instead of
     * hanging.
     */
    protected fun <T> kotlinx.coroutines.flow.Flow<T>.await(test: (T) -> Boolean): T =
        runBlocking { withTimeout(5_000) { first(test) } }

    /**
     * viewModelScope runs on Dispatchers.Main, which plain JVM tests lack. The unconfined
     * dispatcher starts launched work immediately.
     */
    @BeforeEach
    fun main() = Dispatchers.setMain(UnconfinedTestDispatcher())

    /**
     * Restores the real Main after each test.
     */
    @AfterEach
    fun reset() = Dispatchers.resetMain()
}

class SearchViewModelTest : PortalRulesTest() {
    @Test
    fun `a failed search shows the error and stops loading`() {
        // Any 500 answer should map to ErrorMessage.SERVER.
        handler = { respond("", HttpStatusCode.InternalServerError) }
        val vm = SearchViewModel(content())
        vm.search("exam", null)
        val failed = vm.state.await { it.error != null }
        // The failure must also switch loading off.
        assertFalse(failed.loading)
        assertEquals(ErrorMessage.SERVER, failed.error?.message)
    }

    /** One page of hits titled [titles], page [number] of two. */
    private fun MockRequestHandleScope.hits(number: Int, vararg titles: String) = respond(
        AppJson.encodeToString(Paged(titles.map { SearchHit(title = it, url = "/$it") }, PageInfo(number = number, totalPages = 2))),
        HttpStatusCode.OK,
        headersOf(HttpHeaders.ContentType, "application/json"),
    )

    @Test
    fun `a load-more that failed asks for the same page again`() {
        // Only the first request for page 1 fails; asking for it again succeeds.
        var failed = false
        handler = { request ->
            val page = request.url.parameters["page"]!!.toInt()
            if (page == 1 && !failed) {
                failed = true
                respond("", HttpStatusCode.InternalServerError)
            } else {
                // Each page answers with a single hit titled after its page number.
                hits(page, "hit $page")
            }
        }
        val vm = SearchViewModel(content())
        vm.search("exam", null)
        // The first search loads page 0.
        vm.state.await { it.searched && !it.loading }
        vm.loadMore()
        // The failed load-more sets an error and stops loading.
        vm.state.await { it.error != null && !it.loading }
        // This call must ask for page 1 again, not page 2; otherwise hit 1 would be missing.
        vm.loadMore()
        // Hits from both pages accumulate in page order.
        assertEquals(listOf("hit 0", "hit 1"), vm.state.await { it.hits.size == 2 }.hits.map { it.title })
    }

    @Test
    fun `a new query's hits are not replaced by an older query answering last`() {
        // Holds back the old query's answer until the test releases it.
        val older = CompletableDeferred<Unit>()
        handler = { request ->
            val query = request.url.parameters["q"]!!
            if (query == "old") older.await()
            hits(0, query)
        }
        val vm = SearchViewModel(content())
        vm.search("old", null)
        // The new query is sent while the old one is still waiting.
        vm.search("new", null)
        vm.state.await { it.searched && !it.loading }
        // Releasing the old query lets its answer arrive last.
        older.complete(Unit)
        // When the rule holds there is no state change to await, so a short real wait gives the
        // late answer time to land.
        Thread.sleep(200)
        assertEquals(listOf("new"), vm.state.value.hits.map { it.title })
    }
}

class FeedbackViewModelTest : PortalRulesTest() {
    @Test
    fun `a failed send keeps the message with the error`() {
        // A 503 makes the send fail.
        handler = { respond("", HttpStatusCode.ServiceUnavailable) }
        val vm = FeedbackViewModel(api, device)
        vm.setMessage("It froze")
        vm.send()
        val failed = vm.state.await { it.error != null }
        // The message is kept so it can be sent again, and sent stays false.
        assertEquals("It froze", failed.message)
        assertFalse(failed.sent)
    }
}

class DepartmentDeviceViewModelTest : PortalRulesTest() {
    /**
     * Each view model gets a fresh identity over an in-memory secure store.
     */
    private fun vm() = DepartmentDeviceViewModel(api, DeviceIdentity(InMemorySecureStore()), device)

    @Test
    fun `a 404 reads as not registered, without an error`() {
        // The view model loads on creation, and the default 404 handler answers that load.
        val state = vm().state.await { !it.loading }
        assertNull(state.device)
        assertNull(state.error)
    }

    @Test
    fun `any other failure shows the error`() {
        handler = { respond("", HttpStatusCode.InternalServerError) }
        // A 500 must show the server error, unlike the 404 case.
        assertEquals(ErrorMessage.SERVER, vm().state.await { !it.loading }.error?.message)
    }

    @Test
    fun `a label over 100 characters is refused whole`() {
        val vm = vm()
        vm.label("Lab 3")
        // A 101-character label is refused rather than truncated, so the earlier label remains.
        vm.label("x".repeat(101))
        assertEquals("Lab 3", vm.state.value.label)
    }
}

class ReleaseNotesViewModelTest : PortalRulesTest() {
    @Test
    fun `only the running version counts as installed`() {
        // isInstalled compares a note's version with the version given in this environment.
        val vm = ReleaseNotesViewModel(content(), AppEnvironment("http://portal.test", "1.4.0", Platform.WINDOWS, "http://portal.test/app"))
        assertEquals(true, vm.isInstalled(ReleaseNote(version = "1.4.0")))
        assertFalse(vm.isInstalled(ReleaseNote(version = "1.3.2")))
        // A note without a version never counts as installed.
        assertFalse(vm.isInstalled(ReleaseNote()))
    }
}
