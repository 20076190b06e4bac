/*
 * Sends four auth calls, each a JSON POST through the shared Ktor client. login and refresh decode
 * a TokenResponse on a success status, while logout and requestPasswordReset only check the
 * response. All four repeat one catch chain in the same order: cancellation, then an existing
 * ApiException, then timeout, I/O and decoding errors.
 */
package edu.branevia.gicitc.app.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

/**
 * Calls the auth endpoints. Transport, timeout and decoding failures are wrapped in
 * [ApiException]; non-success responses carry the status code and the parsed problem.
 */
class AuthApi(private val http: HttpClient) {

    /**
     * The email is trimmed, but the password is sent exactly as typed, and a null deviceId is
     * passed through. Any non-success status, such as 401, throws ApiException with that code and
     * whatever problemOrNull reads from the body.
     */
    suspend fun login(email: String, password: String, deviceId: String?): TokenResponse = try {
        val response = http.post("auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(email = email.trim(), password = password, deviceId = deviceId))
        }
        if (response.status.isSuccess()) response.body() else throw ApiException(response.status.value, response.problemOrNull())
    } catch (e: CancellationException) {
        // Caught first so that coroutine cancellation propagates instead of being reported as an
        // API error.
        throw e
    } catch (e: ApiException) {
        // Rethrows the exception built above for a non-success status unchanged, so no later catch
        // wraps it.
        throw e
    } catch (e: HttpRequestTimeoutException) {
        throw ApiException(null, cause = e)
    } catch (e: IOException) {
        throw ApiException(null, cause = e)
    } catch (e: SerializationException) {
        // A decoding failure is reported as status 200 with a fixed detail. A network failure has
        // a null status, so callers can tell the two apart.
        throw ApiException(200, Problem(detail = "Unexpected response from the server"), e)
    }

    /**
     * Sends the token in the body and handles the result the same way as login.
     */
    suspend fun refresh(refreshToken: String): TokenResponse = try {
        val response = http.post("auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(RefreshRequest(refreshToken))
        }
        if (response.status.isSuccess()) response.body() else throw ApiException(response.status.value, response.problemOrNull())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        throw e
    } catch (e: HttpRequestTimeoutException) {
        throw ApiException(null, cause = e)
    } catch (e: IOException) {
        throw ApiException(null, cause = e)
    } catch (e: SerializationException) {
        throw ApiException(200, Problem(detail = "Unexpected response from the server"), e)
    }

    /**
     * Returns nothing, so successOrThrow alone decides the outcome.
     */
    suspend fun logout(refreshToken: String) {
        try {
            http.post("auth/logout") {
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(refreshToken))
            }.successOrThrow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            throw ApiException(null, cause = e)
        } catch (e: IOException) {
            throw ApiException(null, cause = e)
        } catch (e: SerializationException) {
            throw ApiException(200, Problem(detail = "Unexpected response from the server"), e)
        }
    }

    suspend fun requestPasswordReset(email: String) {
        try {
            http.post("auth/password-reset") {
                contentType(ContentType.Application.Json)
                // Trimmed like the login email.
                setBody(PasswordResetRequest(email = email.trim()))
            }.successOrThrow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            throw ApiException(null, cause = e)
        } catch (e: IOException) {
            throw ApiException(null, cause = e)
        } catch (e: SerializationException) {
            throw ApiException(200, Problem(detail = "Unexpected response from the server"), e)
        }
    }
}
