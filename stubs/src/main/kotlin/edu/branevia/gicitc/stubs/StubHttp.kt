// The portal stand-in: HTTP conventions every area shares — Problem errors, bearer
// sign-in, paging and ETag reads, as the app's GicitcApi expects them.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.ApiCodes
import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.data.api.FieldError
import edu.branevia.gicitc.app.data.api.PageInfo
import edu.branevia.gicitc.app.data.api.Paged
import edu.branevia.gicitc.app.data.api.Problem
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.UserDto
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RouteSelector
import io.ktor.server.routing.RouteSelectorEvaluation
import io.ktor.server.routing.RoutingResolveContext
import io.ktor.util.AttributeKey
import java.security.MessageDigest
import kotlinx.serialization.serializer

/** Thrown from a route; answered as a [Problem] body with [status]. */
class ProblemException(val status: HttpStatusCode, val problem: Problem, val bearerChallenge: Boolean = false) :
    RuntimeException(problem.detail)

/** A [Problem] the app reads: [code] from ApiCodes when one applies, [field] names a field error. */
fun problem(status: HttpStatusCode, detail: String, code: String? = null, field: String? = null) = ProblemException(
    status,
    Problem(code, detail, field?.let { listOf(FieldError(it, detail)) }, status.description, status.value),
)

/** 401 with `WWW-Authenticate: Bearer`, which makes the app's client refresh its tokens. */
fun sessionExpired() = ProblemException(
    HttpStatusCode.Unauthorized,
    Problem(detail = "The session has expired", title = "Unauthorized", status = 401),
    bearerChallenge = true,
)

fun notFound(what: String = "Not found") = problem(HttpStatusCode.NotFound, what)

/** Any failure of a call as a Problem response. */
suspend fun ApplicationCall.respondProblem(cause: Throwable) {
    val e = when (cause) {
        is ProblemException -> cause
        is NotFoundException -> notFound()
        is BadRequestException -> problem(HttpStatusCode.BadRequest, cause.message ?: "Bad request")
        else -> problem(HttpStatusCode.InternalServerError, cause.toString())
    }
    if (e.bearerChallenge) response.header(HttpHeaders.WWWAuthenticate, "Bearer realm=\"gicitc\"")
    respond(e.status, e.problem)
}

// ---- signed-in routes ------------------------------------------------------

/** Who is calling, as the bearer token says; [user] carries `viewedBy` under view-as. */
class Caller(val grant: PortalState.Grant, val user: UserDto) {
    val userId: Long get() = grant.userId
}

private val CallerKey = AttributeKey<Caller>("gicitc.stub.caller")

/** The signed-in caller; only inside [signedIn]. */
val ApplicationCall.caller: Caller get() = attributes[CallerKey]

/** Refuses the call unless the caller has one of [roles]. */
fun ApplicationCall.requireRole(vararg roles: Role): Caller =
    caller.also { if (it.user.role !in roles) throw problem(HttpStatusCode.Forbidden, "Not allowed for this account") }

/** The token of the request's `Authorization: Bearer` header, if any. */
fun ApplicationCall.bearerToken(): String? =
    request.headers[HttpHeaders.Authorization]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

private class SignedInConfig {
    lateinit var state: PortalState
}

/**
 * Bearer check: 401 without a live access token; a user who must change the password reaches only
 * `me` and `me/password`; a view-as pair only reads.
 */
private val SignedIn = createRouteScopedPlugin("PortalStubSignedIn", ::SignedInConfig) {
    val state = pluginConfig.state
    onCall { call ->
        val grant = call.bearerToken()?.let(state::grant) ?: throw sessionExpired()
        val user = state.userView(grant)
        val path = call.request.path().substringAfter("/api/v1/")
        val get = call.request.httpMethod == HttpMethod.Get
        if (user.mustChangePassword && !(path == "me" && get) && path != "me/password") {
            throw problem(HttpStatusCode.Forbidden, "The password must be changed first", ApiCodes.PASSWORD_CHANGE_REQUIRED)
        }
        if (grant.viewerId != null && !get) {
            throw problem(HttpStatusCode.Forbidden, "Viewing as another user is read-only", ApiCodes.VIEW_AS_READ_ONLY)
        }
        call.attributes.put(CallerKey, Caller(grant, user))
    }
}

/** A path-less branch: it adds no URL segment, only the sign-in check. */
private class SignedInSelector : RouteSelector() {
    override suspend fun evaluate(context: RoutingResolveContext, segmentIndex: Int) = RouteSelectorEvaluation.Transparent
    override fun toString() = "(signed in)"
}

/** Routes in [build] need a bearer token; read the caller with `call.caller`. */
fun Route.signedIn(state: PortalState, build: Route.() -> Unit): Route =
    createChild(SignedInSelector()).apply {
        install(SignedIn) { this.state = state }
        build()
    }

// ---- paging and ETag -------------------------------------------------------

/** One page of this list, by the `page` (from 0) and `size` query parameters. */
fun <T> List<T>.paged(call: ApplicationCall, defaultSize: Int = 20): Paged<T> {
    val size = call.request.queryParameters["size"]?.toIntOrNull()?.coerceIn(1, 200) ?: defaultSize
    val number = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val pages = (this.size + size - 1) / size
    return Paged(drop(number * size).take(size), PageInfo(size, number, this.size.toLong(), pages))
}

/** Answers 304 with no body when `If-None-Match` equals the body's tag, else the body with its `ETag`. */
suspend fun ApplicationCall.respondWithETag(body: String, contentType: ContentType) {
    val tag = "\"" + MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
        .take(12).joinToString("") { "%02x".format(it) } + "\""
    if (request.headers[HttpHeaders.IfNoneMatch] == tag) return respond(HttpStatusCode.NotModified)
    response.header(HttpHeaders.ETag, tag)
    respondText(body, contentType)
}

/** [respondWithETag] for a JSON value. */
suspend inline fun <reified T> ApplicationCall.respondWithETag(value: T) =
    respondWithETag(AppJson.encodeToString(serializer<T>(), value), ContentType.Application.Json)
