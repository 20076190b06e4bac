package edu.branevia.gicitc.app.data.api

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.AppLanguage
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The JSON configuration used by the Ktor client: unknown keys are ignored,
 * invalid values are coerced to defaults and nulls are not written out.
 */
val AppJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    // This also lets absent nullable fields decode as null.
    explicitNulls = false
}

/** Response header carrying the minimum supported app version. */
const val MIN_VERSION_HEADER = "X-Min-App-Version"

/**
 * One plugin to stamp every request with the app's identity and language, and
 * watch every response for the minimum-version signal.
 */
private val AppHeaders = createClientPlugin("GicitcAppHeaders", ::AppHeadersConfig) {
    val config = pluginConfig
    // language() is evaluated on every request, so a language switch reaches the next call without
    // rebuilding the client.
    onRequest { request, _ ->
        request.headers[HttpHeaders.AcceptLanguage] = config.language().tag
        request.headers["X-App-Version"] = config.appVersion
        request.headers["X-App-Platform"] = config.platform
    }
    // This runs on every response, error or not; the gate is called only when the header is
    // present.
    onResponse { response ->
        response.headers[MIN_VERSION_HEADER]?.let(config.onMinimumVersion)
    }
}

/** Installs the shared JSON/timeout/identity plumbing on a client builder. */
internal fun HttpClientConfig<*>.installCommon(
    env: AppEnvironment,
    language: () -> AppLanguage,
    versionGate: VersionGate,
) {
    // Non-2xx responses are not thrown here; bodyOrThrow/successOrThrow check the status.
    expectSuccess = false

    install(ContentNegotiation) { json(AppJson) }

    install(HttpTimeout) {
        connectTimeoutMillis = 15_000
        // The request timeout caps the whole call at 30 s, including the connect phase of up to 15
        // s.
        requestTimeoutMillis = 30_000
        socketTimeoutMillis = 30_000
    }

    install(AppHeaders) {
        appVersion = env.appVersion
        platform = env.platform.header
        this.language = language
        onMinimumVersion = versionGate::onMinimumVersion
    }

    // Relative request paths resolve against env.apiUrl.
    defaultRequest { url(env.apiUrl) }
}

// -- Error mapping -----------------------------------------------------------

/** Best-effort parse of a [Problem] body on a non-2xx response; null if it can't be read. */
@PublishedApi
internal suspend fun HttpResponse.problemOrNull(): Problem? =
    runCatching { AppJson.decodeFromString(Problem.serializer(), bodyAsText()) }.getOrNull()

/**
 * Converts the response to [T] or throws [ApiException] carrying the status and
 * any [Problem]. Use this for every read that has a body.
 */
suspend inline fun <reified T> HttpResponse.bodyOrThrow(): T {
    // The body is read for a Problem before throwing; an unreadable body still throws, just with a
    // null problem.
    if (!status.isSuccess()) throw ApiException(status.value, problemOrNull())
    // Decoded through ContentNegotiation using AppJson.
    return body()
}

/** For responses without a body: throws [ApiException] on a non-2xx status. */
suspend fun HttpResponse.successOrThrow() {
    if (!status.isSuccess()) throw ApiException(status.value, problemOrNull())
}
