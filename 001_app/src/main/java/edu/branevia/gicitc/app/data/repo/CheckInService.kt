package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.CheckInReason
import edu.branevia.gicitc.app.data.api.CheckInRequest
import edu.branevia.gicitc.app.data.api.CheckInResult
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.platform.GeoLocation

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Submits a check-in within a bounded retry window:
 *
 *  - A **network failure** is retried with bounded back-off, resending the same request.
 *  - `LOCATION_REQUIRED` without a location surfaces at once so the UI can demand a location.
 *  - Everything else is a definitive verdict and surfaces at once.
 */
class CheckInService(
    private val submit: suspend (CheckInRequest) -> CheckInResult,
    /** Device binding — the same value is sent on every attempt. */
    private val deviceId: () -> String,
    private val retryWindow: Duration = 20.seconds,
) {

    suspend fun checkIn(
        token: String?,
        code: String?,
        location: GeoLocation? = null,
        onAttempt: (Int) -> Unit = {},
    ): CheckInOutcome {
        // Throws IllegalArgumentException before any request when both are null.
        require(token != null || code != null) { "A token or a code is required" }

        // Built once outside the loop, so every retry resends the identical request and deviceId
        // is read only once.
        val request = CheckInRequest(
            token = token,
            code = code,
            deviceId = deviceId(),
            latitude = location?.latitude,
            longitude = location?.longitude,
            accuracyMeters = location?.accuracyMeters,
        )

        // The window covers attempts and back-off delays together; a submit still in flight when
        // it elapses is cancelled.
        return withTimeoutOrNull(retryWindow) {
            var attempt = 0
            while (true) {
                attempt++
                onAttempt(attempt)
                try {
                    return@withTimeoutOrNull submit(request).toOutcome(location)
                } catch (e: ApiException) {
                    if (!e.isNetwork) return@withTimeoutOrNull CheckInOutcome.Failed(ErrorMapper.map(e))
                    // Retry with the same request after the back-off.
                    delay(backoff(attempt))
                }
            }
            // The loop only exits by returning, so a null result comes solely from the timeout,
            // which maps to NetworkFailed.
            @Suppress("UNREACHABLE_CODE") null
        } ?: CheckInOutcome.NetworkFailed
    }

    private fun CheckInResult.toOutcome(location: GeoLocation?): CheckInOutcome = when {
        // Only when no location was sent; a rejection that already carried one is a final verdict,
        // not a prompt.
        !accepted && reason == CheckInReason.LOCATION_REQUIRED && location == null ->
            CheckInOutcome.LocationRequired
        else -> CheckInOutcome.Done(this)
    }

    /** Bounded back-off by attempt: 1s, then 2s, then 3s for every later attempt. */
    private fun backoff(attempt: Int): Duration = when (attempt) {
        1 -> 1.seconds
        2 -> 2.seconds
        else -> 3.seconds
    }
}
