// The portal stand-in: a small working replacement of the portal server, on 127.0.0.1,
// serving under {baseUrl}/api/v1/ exactly the routes GicitcApi and AuthApi call.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.data.api.MIN_VERSION_HEADER
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The areas of the portal. An area is one file with `fun Route.xRoutes(state: PortalState)`, which
 * puts its signed-in routes inside `signedIn(state) { }` and keeps its data in `state.area(...)`.
 */
private val areas: List<Route.(PortalState) -> Unit> = listOf(
    Route::sessionRoutes,
    Route::homeRoutes,
    Route::timetableRoutes,
    Route::resultsRoutes,
    Route::attendanceRoutes,
    Route::teacherRoutes,
    Route::courseRoutes,
    Route::eventRoutes,
    Route::inboxRoutes,
    Route::moreRoutes,
    Route::adminRoutes,
    Route::examRoutes,
    Route::teamRoutes,
)

/** A running stand-in; point the app's `gicitc.baseUrl` at [baseUrl]. */
class PortalStub internal constructor(private val server: EmbeddedServer<*, *>, val state: PortalState, val port: Int) {
    /** No trailing slash, as AppEnvironment wants it. */
    val baseUrl: String = "http://127.0.0.1:$port"

    fun stop() = server.stop(gracePeriodMillis = 0, timeoutMillis = 2_000)
}

/** Starts the stand-in in this process; port 0 takes a free one. */
fun startPortalStub(port: Int = 0, settings: StubSettings = StubSettings()): PortalStub {
    val state = PortalState(loadSeed(), settings)
    val server = embeddedServer(CIO, host = "127.0.0.1", port = port) { portal(state) }.start(wait = false)
    val bound = runBlocking { server.engine.resolvedConnectors().first().port }
    return PortalStub(server, state, bound)
}

/** The seed every start begins from: one JSON object, one key per area. */
fun loadSeed(): JsonObject {
    val text = requireNotNull(PortalStub::class.java.getResource("/portal-seed.json")) { "portal-seed.json is missing" }.readText()
    return AppJson.parseToJsonElement(text).jsonObject
}

fun Application.portal(state: PortalState) {
    install(ContentNegotiation) { json(AppJson) }
    install(StatusPages) { exception<Throwable> { call, cause -> call.respondProblem(cause) } }
    // On every answer, errors too: the app reads it from any response.
    intercept(ApplicationCallPipeline.Plugins) {
        state.settings.minVersion?.let { context.response.headers.append(MIN_VERSION_HEADER, it) }
    }
    routing {
        route("api/v1") {
            areas.forEach { it(state) }
            route("{...}") { handle { throw notFound("No such route") } }
        }
    }
}

fun main() {
    val stub = startPortalStub(System.getProperty("gicitc.stub.port")?.toIntOrNull() ?: 8080)
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("Portal stand-in at ${stub.baseUrl} (API ${stub.baseUrl}/api/v1/); Ctrl+C stops it")
    Thread.currentThread().join()
}
