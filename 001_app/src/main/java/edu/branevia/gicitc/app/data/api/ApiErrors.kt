package edu.branevia.gicitc.app.data.api

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Normalizes the failures of [block] into [ApiException]. CancellationException and ApiException are
 * rethrown unchanged. Transport errors (timeout, I/O) map to a network ApiException (status null); a
 * response body that cannot be decoded maps to an ApiException with status 200.
 */
suspend inline fun <T> apiCall(block: () -> T): T = try {
    block()
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation is never reported as a network failure.
    throw e
} catch (e: ApiException) {
    throw e
} catch (e: HttpRequestTimeoutException) {
    throw ApiException(status = null, cause = e)
} catch (e: java.io.IOException) {
    throw ApiException(status = null, cause = e)
} catch (e: SerializationException) {
    // A response did arrive, so a non-null status keeps isNetwork false for decode failures.
    throw ApiException(status = 200, problem = Problem(detail = "Unexpected response from the server"), cause = e)
}
